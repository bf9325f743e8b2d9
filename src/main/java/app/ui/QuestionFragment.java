/*
 * Shows a questionnaire read from an XML file on external storage as an expandable list, where the
 * user picks one option per question and may type a value for editable options. onCreateView finds
 * the question file, or copies it from assets first, then parses it into a Questionnaire tree and
 * keeps a deep copy as the saved baseline. The adapter and the listeners share the live tree:
 * selections and typed values are written straight into it, and notifyDataSetChanged redraws the
 * rows. When the user leaves, hasUnsavedChanges compares the live tree with the baseline field by
 * field, and confirmLeave either shows a yes/no/cancel dialog or goes straight to
 * handleDialogResult.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velveria.tdlink.hm2.ImportActivity;
import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;
import com.velveria.tdlink.hm2.widget.edittext.AEditText;

import format.DateFormatter;
import app.database.NumberUtils;
import app.database.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** The implementation of Fragment for Question setting.*/
public final class QuestionFragment extends Fragment {

    /** Class for Questionnaire.*/
    public static final class Questionnaire {
        /**
         * Read from the id element, which must come before any question; hasUnsavedChanges
         * compares it with the baseline.
         */
        public long id;
		/**
		 * One entry per question, in file order; a group position in the list is an index into
		 * this list.
		 */
		public ArrayList<Answer> answers;
    }
    
    /** Class for Answer.*/
    public static final class Answer {
		/**
		 * Index into options of the chosen option, or -1 for none; every view and listener treats
		 * -1 as no current value.
		 */
		public int selected;
		public String title;
		public ArrayList<Option> options;
    }
    
    /** Class for Option.*/
    public static final class Option {
		/**
		 * 0 marks numeric input, which uses the integer edit field, loses commas and dots on IME
		 * back and is reformatted on focus loss; any other value uses the string edit field.
		 */
		public int inputType;
		/**
		 * Only 1 shows an edit field for the option.
		 */
		public int editable;
		public String text;
		/**
		 * User-entered text; the parser sets it to an empty string unless an editvalue element
		 * supplies one.
		 */
		public String value;
    }
    
    /** ViewHolder of the Group view for ExpandableListView.*/
    public final class GroupViewHolder {
		public TextView titleView;
		public RelativeLayout currentValueLayout;
		public TextView currentValueView;
		public AEditText currentSvalueEdit;
		public AEditText currentIvalueEdit;
		
		/**
		 * Rebound on every getGroupView call, so a recycled row always points at the group it
		 * currently shows.
		 */
		public int groupIndex;
    }
    
    /** ViewHolder of the Child view for ExpandableListView.*/
    public static final class ChildViewHolder {
		public TextView valueView;
		public ImageView checkedView;
		public AEditText svalueEdit;
		public AEditText ivalueEdit;
		
		/**
		 * Both indexes are rebound on every getChildView call, so listeners can map a recycled row
		 * back to its answer and option.
		 */
		public int groupIndex;
		public int optionIndex;
    }
    
	public ImageButton backButton;
	public ExpandableListView listView;
    /**
     * Live tree, shared with the adapter and changed in place by the listeners; null when no file
     * was parsed.
     */
    public Questionnaire questionnaire;
    /**
     * Deep copy taken right after parsing and used as the reference for hasUnsavedChanges.
     */
    public Questionnaire savedQuestionnaire;
    public QuestionAdapter adapter;
    public String filePath;
    /**
     * Dialog from the last confirmLeave, kept so that onPause can dismiss it.
     */
    public AlertDialog dialog;
    /**
     * Set true when the leave dialog opens; set false only after the tab switch in case 2 of
     * handleDialogResult.
     */
    public boolean suppressTabChange;
    
    public QuestionFragment() {
    }
    
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view.
        View questionView = inflater.inflate(R.layout.question, container, false);
        backButton = questionView.findViewById(R.id.btn_back);
        listView = questionView.findViewById(R.id.lv_question);
        backButton.setOnClickListener(clickListener);
        listView.setOnChildClickListener(childClickListener);
        
    	final FragmentActivity activity = getActivity();
        // Stays empty when storage is removed or no question file can be found, so
        // parseFromXMLFile returns null and the list shows no groups.
        filePath = "";
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            String dirPath = Environment.getExternalStorageDirectory().toString();
            File recordDir = new File(dirPath + "/.ifora_hm");
            // mkdir creates a single directory level and its result is not checked; a failure
            // shows up later as no file being found.
            if (!recordDir.exists()) {
            	recordDir.mkdir();
            }
            
            File file = findQuestionFile();
            // On first use the bundled HealthQuestion asset folder is copied into the storage
            // directory, then the search runs again.
            if (file == null) {
            	DateFormatter.copyAssetFolder(activity, "HealthQuestion", 
            			Environment.getExternalStorageDirectory().toString() + "/.ifora_hm");
	            file = findQuestionFile();
            }
            if (file != null) {
            	ArrayList files = DateFormatter.listFiles(
            			new File(Environment.getExternalStorageDirectory().toString() + "/.ifora_hm/HealthQuestion"));
            	for (int i = 0; i < files.size(); ++i) {
            		File versionFile = (File) files.get(i);
            		if (versionFile.isFile() && versionFile.getName().startsWith("version_")) {
            			versionFile.getName().replace("version_", "").replace(".txt", "");
            			break;
            		}
            	}
            	// Set only when a questions.xml file exists after the optional copy.
            	filePath = file.getPath();
           }
        }
        
        questionnaire = parseFromXMLFile(activity, filePath);
        // A deep copy, so later edits to the live tree leave the baseline unchanged.
        savedQuestionnaire = copyQuestionnaire(questionnaire);
        
        // The adapter gets the same Questionnaire object, so listener edits appear on the next
        // notifyDataSetChanged.
        adapter = new QuestionAdapter(getActivity(), questionnaire);
        listView.setAdapter(adapter);
        
		return questionView;
	}

	@Override
    public final void onPause() {
    	super.onPause();
    	// The dialog is dismissed only while ImportActivity.resumed is true; the reference in
    	// dialog is kept either way.
    	if (ImportActivity.resumed) {
    		if (dialog != null) {
        		dialog.dismiss();
        	}
    	}
    }
    
	/**
	 * Carries out a leave request: type 1 pops one back-stack entry, type 2 switches tabs, type 4
	 * pops two entries, and other types do nothing except 0, which throws NullPointerException.
	 * which is the string resource of the pressed button, and for type 2 data holds the tag of the
	 * target tab.
	 */
	public final void handleDialogResult(int type, int which, Object data) {
		if (type == 0) {
			throw null;
		}
		switch (type) {
			case 1:
				getParentFragmentManager().popBackStack();
				break;
				
			case 2:
				// Needs the host activity to be a MainActivity; when its tabHost is null, nothing
				// happens.
				TabHost tabHost = ((MainActivity) getActivity()).tabHost;
		    	if (tabHost != null) {
					// Cancel moves back to the settings tab so the user stays on this screen; any
					// other button pops this fragment and then selects the requested tab, with
					// suppressTabChange held true during that switch.
					if (which == R.string.cancel) {
						tabHost.setCurrentTabByTag("TAB_SETTING");
					} else {
						suppressTabChange = true;
				        getParentFragmentManager().popBackStack();
						tabHost.setCurrentTabByTag(data.toString());
						suppressTabChange = false;
					}
		    	}
				break;
				
			case 4:
				getParentFragmentManager().popBackStack();
				getParentFragmentManager().popBackStack();
				break;
		}
	}

	/**
	 * Returns true at the first difference between the live tree and the baseline; two nulls count
	 * as equal. For example, if saved answer 0 has selected -1 and the user picked option 2, the
	 * loop returns true on its first pass. title, text and value must be non-null in the live
	 * tree, because equals is called on them.
	 */
	public final boolean hasUnsavedChanges() {
		if (questionnaire == null) {
			return (savedQuestionnaire != null);
		} else if (savedQuestionnaire == null) {
			return true;
		}
		
		if (questionnaire.id != savedQuestionnaire.id) {
			return true;
		}
		
		if (questionnaire.answers == null) {
			return (savedQuestionnaire.answers != null);
		} else if (savedQuestionnaire.answers == null) {
			return true;
		} else if (questionnaire.answers.size() != savedQuestionnaire.answers.size()) {
			return true;
		}
		
		// Answers and options are compared by index, so the same items in another order count as a
		// change.
		for (int i = 0; i < questionnaire.answers.size(); ++i) {
			Answer answer = (Answer) questionnaire.answers.get(i);
			Answer savedAnswer = (Answer) savedQuestionnaire.answers.get(i);
			
			if (answer.selected != savedAnswer.selected) {
				return true;
			} else if (!(answer.title.equals(savedAnswer.title))) {
				return true;
			}
			
			if (answer.options == null) {
				if (savedAnswer.options != null) {
					return true;
				}
				// Neither side has options, so this answer matches and the loop moves to the next
				// one.
				continue;
			} else if (savedAnswer.options == null) {
				return true;
			} else if (answer.options.size() != savedAnswer.options.size()) {
				return true;
			}
			
			for (int j = 0; j < answer.options.size(); ++j) {
				Option option = (Option) answer.options.get(j);
				Option savedOption = (Option) savedAnswer.options.get(j);
				
				if (option.inputType != savedOption.inputType) {
					return true;
				} else if (option.editable != savedOption.editable) {
					return true;
				} else if (!(option.text.equals(savedOption.text))) {
					return true;
				} else if (!(option.value.equals(savedOption.value))) {
					return true;
				}
			}
		}
		
    	return false;
    }
    
    /**
     * When there are changes, shows a dialog titled profile for type 1 and tab_setting otherwise,
     * with Yes, No and Cancel handlers that each receive this fragment. With no changes, it acts
     * as if No had been pressed, so for type 2 the tab switch goes ahead.
     */
    public final void confirmLeave(int dialogType, Object data) {
    	if (hasUnsavedChanges()) {
    		final String message = getString(R.string.saveandleave);
    		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setTitle((dialogType == 1) 
    				? R.string.profile : R.string.tab_setting)
   				.setMessage(message)
   				.setPositiveButton(R.string.yes, new XmlExportClickListener(this, dialogType, data));
    		builder.setNegativeButton(R.string.cancel, new DismissClickListener(this));
    		builder.setNeutralButton(R.string.no, new ConfirmClickListener(this, dialogType, data));
    		
    		// Raised before the dialog appears, so it is already set while the user decides.
    		suppressTabChange = true;
    		dialog = builder.show();
    	} else {
    		handleDialogResult(dialogType, R.string.no, data);
    	}
    }
    
    /**
     * Handles the back button, taps on a group title and taps on an option label in a child row.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					confirmLeave(1, null);
					break;
				case R.id.tv_title:
					// The title sits two levels below the row root that holds the GroupViewHolder
					// tag; a change in layout nesting breaks this lookup.
					View parent = (View)v.getParent().getParent();
					if (parent.getTag() instanceof GroupViewHolder) {
						GroupViewHolder holder = (GroupViewHolder) parent.getTag();
						
						// Expansion is toggled here by hand; onGroupExpanded then keeps only one
						// group open.
						if (!listView.isGroupExpanded(holder.groupIndex)) {
							listView.expandGroup(holder.groupIndex);
						} else {
							listView.collapseGroup(holder.groupIndex);
						}
					}
					break;
				case R.id.tv_value:
					// As with the title, the value label must sit two levels below the child row
					// root that carries the holder.
					ChildViewHolder holder = (ChildViewHolder)((View)((View)v.getParent()).getParent()).getTag();
					Answer answer = (Answer) questionnaire.answers.get(holder.groupIndex);
					// Tapping the option that is already selected does nothing; otherwise the
					// selection moves, the keyboard is hidden and the rows are redrawn.
					if (answer.selected != holder.optionIndex) {
						answer.selected = holder.optionIndex;
						questionnaire.answers.set(holder.groupIndex, answer);
						
						UiUtils.handleSoftInput(getActivity(), v, View.GONE);
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
    };

    /**
     * Same selection logic for a tap anywhere on a child row; returning false lets the list run
     * its default handling too.
     */
    public final ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			Answer answer = (Answer) questionnaire.answers.get(groupPosition);
			if (answer.selected != childPosition) {
				answer.selected = childPosition;
				questionnaire.answers.set(groupPosition, answer);
				
				UiUtils.handleSoftInput(getActivity(), v, View.GONE);
				adapter.notifyDataSetChanged();
			}
			return false;
		}
    };
    
    /**
     * When the keyboard is closed with back, finds the option behind the edit field: the selected
     * option for the field in a group row, or the row's own option for a child field.
     */
    public final AEditText.ImeBackListener imeBackListener = new AEditText.ImeBackListener() {
		@Override
		public void onImeBack(AEditText v, String value) {
			ArrayList options;
			Option option;
			View parent = (View)v.getParent().getParent();
			if (parent.getTag() instanceof GroupViewHolder) {
				GroupViewHolder holder = (GroupViewHolder) parent.getTag();
				Answer answer = (Answer) questionnaire.answers.get(holder.groupIndex);
				options = answer.options;
				// The group edit field is visible only when selected is not -1, so this index is
				// valid here.
				option = (Option) options.get(answer.selected);
			} else {
				ChildViewHolder holder = (ChildViewHolder) parent.getTag();
				Answer answer = (Answer) questionnaire.answers.get(holder.groupIndex);
				options = answer.options;
				option = (Option) options.get(holder.optionIndex);
			}
			
    		if (option.inputType == 0) {
    			// Numeric input drops grouping and decimal marks, so "1,234.5" becomes "12345".
    			v.setText(value.replace(",", "").replace(".", ""));
    		}
			
			// If the field had focus, clearing it runs focusChangeListener's focus-loss step
			// first, so the value stored next is the text as that step left it, formatted for
			// numeric options.
			v.clearFocus();
			option.value = v.getText().toString();
			
			UiUtils.handleSoftInput(getActivity(), v, View.GONE);
			adapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Keeps selections and values in step with focus moves between edit fields.
	 */
	public final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Option option;
			Answer answer;
			int groupIndex;
			ChildViewHolder holder = null;
			View parent = (View)v.getParent().getParent();
			if (parent.getTag() instanceof GroupViewHolder) {
				GroupViewHolder gholder = (GroupViewHolder) parent.getTag();
				answer = (Answer) questionnaire.answers.get(gholder.groupIndex);
				// A group field with no selected option has nothing to update.
				if (answer.selected == -1) {
					return;
				}
				option = (Option) answer.options.get(answer.selected);
				groupIndex = gholder.groupIndex;
			} else {
				holder = (ChildViewHolder) parent.getTag();
				answer = (Answer) questionnaire.answers.get(holder.groupIndex);
				option = (Option) answer.options.get(holder.optionIndex);
				groupIndex = holder.groupIndex;
				// Focusing the field of an unselected option makes that option the selected one
				// and returns without a redraw.
				if ((hasFocus) && (answer.selected != holder.optionIndex)) {
					answer.selected = holder.optionIndex;
					questionnaire.answers.set(groupIndex, answer);
					return;
				}
			}
			
			if (!hasFocus) {
				// Numeric text is parsed as a double and formatted with NumberUtils; text that
				// does not parse is kept as typed.
				if (option.inputType == 0) {
					AEditText edittext = (AEditText) v;
					String text = edittext.getText().toString();
					if (edittext.getText().length() > 0) {
						try {
							Double value = Double.valueOf(((AEditText)v).getText().toString());
							text = NumberUtils.formatNumber(getActivity(), value);
						} catch (NumberFormatException ignore) {}
						
						InputFilter[] filters = edittext.getFilters();
						// The field's filters are swapped for a length filter that exactly fits
						// the formatted text, because formatting can change the length and an
						// existing length filter would cut the setText call; the old filters are
						// restored afterwards.
						edittext.setFilters(new InputFilter[] {new InputFilter.LengthFilter(text.length())});
						edittext.setText(text);
						edittext.setFilters(filters);
					}
				}
				
				// The field's text is copied into the option only when the answer has a selection.
				if (answer.selected != -1) {
					option.value = ((AEditText)v).getText().toString();
					answer.options.set(answer.selected, option);
					questionnaire.answers.set(groupIndex, answer);
				}
			}
		}
	};
	
	/**
	 * Groups are answers and children are their options, all read live from the shared
	 * Questionnaire tree.
	 */
	public final class QuestionAdapter extends BaseExpandableListAdapter {
		private final Questionnaire questionnaire;
        private final LayoutInflater inflater;
        /**
         * Position of the one expanded group, or -1 when all are collapsed.
         */
        private int expandedGroup;
        
        public QuestionAdapter(FragmentActivity activity, Questionnaire questionnaire) {
            this.inflater = LayoutInflater.from(activity);
            this.questionnaire = questionnaire;
            this.expandedGroup = -1;
        }
         
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return ((Answer) questionnaire.answers.get(groupPosition)).options.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @SuppressLint("ResourceAsColor")
		@Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Rows are inflated once, and their listeners are attached once; a recycled row reuses
            // its holder from the view tag.
            View rootView = convertView;
            ChildViewHolder holder = null;
            Option option;
            if (rootView == null) {
            	rootView = inflater.inflate(R.layout.lvcontent_option, null);
            	
            	holder = new ChildViewHolder();
                holder.valueView = (TextView)rootView.findViewById(R.id.tv_value);
                holder.checkedView = (ImageView)rootView.findViewById(R.id.iv_checked);
                holder.svalueEdit = (AEditText)rootView.findViewById(R.id.et_svalue);
                holder.ivalueEdit = (AEditText)rootView.findViewById(R.id.et_ivalue);
                rootView.setTag(holder);
                
                holder.valueView.setOnClickListener(clickListener);
                holder.svalueEdit.setOnEditTextImeBackListener(imeBackListener);
                holder.svalueEdit.setOnFocusChangeListener(focusChangeListener);
                holder.ivalueEdit.setOnEditTextImeBackListener(imeBackListener);
                holder.ivalueEdit.setOnFocusChangeListener(focusChangeListener);
            } else {
            	holder = (ChildViewHolder) rootView.getTag();
            }
            
            // Set before any data is read, because recycled rows carry indexes from an earlier
            // position.
            holder.groupIndex = groupPosition;
            holder.optionIndex = childPosition;
            
            Answer answer = (Answer) questionnaire.answers.get(groupPosition);
            option = (Option) answer.options.get(childPosition);
            
            holder.valueView.setText(option.text);
            // The selected option gets the highlight color and the check mark; other rows get a
            // fully transparent background.
            if (answer.selected == childPosition) {
            	rootView.setBackgroundColor(getResources().getColor(R.color.listitem_selected));
            	holder.checkedView.setVisibility(View.VISIBLE);
            } else {
            	rootView.setBackgroundColor(0x00000000);
            	holder.checkedView.setVisibility(View.GONE);
            }
            
            // An editable option shows the integer or string field, depending on inputType, filled
            // with its stored value; a non-editable option shows neither.
            if (option.editable == 1) {
            	if (option.inputType == 0) {
                	holder.ivalueEdit.setVisibility(View.VISIBLE);
                    holder.svalueEdit.setVisibility(View.GONE);
                    holder.ivalueEdit.setText(option.value);
                } else {
                	holder.ivalueEdit.setVisibility(View.GONE);
                    holder.svalueEdit.setVisibility(View.VISIBLE);
                    holder.svalueEdit.setText(option.value);
                }
            } else {
            	holder.ivalueEdit.setVisibility(View.GONE);
                holder.svalueEdit.setVisibility(View.GONE);
            }
            
            return rootView;
        }
 
        @Override
        public int getChildrenCount(int groupPosition) {
            return ((Answer) questionnaire.answers.get(groupPosition)).options.size();
        }
 
        @Override
        public Object getGroup(int groupPosition) {
            return questionnaire.answers.get(groupPosition);
        }
 
        @Override
        public int getGroupCount() {
            // A null tree or answer list gives zero groups, so the other methods, which assume
            // both exist, are never called for an empty list.
            if (questionnaire == null || questionnaire.answers == null) {
                return 0;
            }
            return questionnaire.answers.size();
        }
 
        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View rootView = convertView;
            GroupViewHolder holder = null;
            Option option;
            if (rootView == null) {
            	rootView = inflater.inflate(R.layout.lvcontent_question, null);
            	holder = new GroupViewHolder();
            	holder.titleView = (TextView)rootView.findViewById(R.id.tv_title);
                ImageView expanderView = (ImageView)rootView.findViewById(R.id.iv_expand);
                holder.currentValueLayout = (RelativeLayout)rootView.findViewById(R.id.rl_current_value);
                holder.currentValueView = (TextView)rootView.findViewById(R.id.tv_current_value);
                ImageView currentCheckView = (ImageView)rootView.findViewById(R.id.iv_current_checked);
                holder.currentSvalueEdit = (AEditText)rootView.findViewById(R.id.et_current_svalue);
                holder.currentIvalueEdit = (AEditText)rootView.findViewById(R.id.et_current_ivalue);
                rootView.setTag(holder);
                
                holder.titleView.setOnClickListener(clickListener);
                holder.currentSvalueEdit.setOnEditTextImeBackListener(imeBackListener);
                holder.currentSvalueEdit.setOnFocusChangeListener(focusChangeListener);
                holder.currentIvalueEdit.setOnEditTextImeBackListener(imeBackListener);
                holder.currentIvalueEdit.setOnFocusChangeListener(focusChangeListener);
            } else {
            	holder = (GroupViewHolder) rootView.getTag();
            }
            
        	holder.groupIndex = groupPosition;
        	
            Answer answer = (Answer) questionnaire.answers.get(groupPosition);
            holder.titleView.setText(answer.title);
            if (answer.selected != -1) {
                option = (Option) answer.options.get(answer.selected);
                holder.currentValueLayout.setVisibility(View.VISIBLE);
                holder.currentValueView.setText(option.text);
            	
                if (option.editable == 1) {
        	    	if (option.inputType == 0) {
                    	holder.currentIvalueEdit.setVisibility(View.VISIBLE);
                    	holder.currentSvalueEdit.setVisibility(View.GONE);
                    	holder.currentIvalueEdit.setText(option.value);
                    } else {
                    	holder.currentIvalueEdit.setVisibility(View.GONE);
                    	holder.currentSvalueEdit.setVisibility(View.VISIBLE);
                    	holder.currentSvalueEdit.setText(option.value);
                    }
        	    	// Returns early, so the edit field just filled keeps its value.
        	    	return rootView;
                } else {
                	holder.currentIvalueEdit.setVisibility(View.GONE);
                    holder.currentSvalueEdit.setVisibility(View.GONE);
                }
            } else {
                holder.currentValueLayout.setVisibility(View.GONE);
                holder.currentValueView.setText("");
            }
            // Both edit fields are cleared here, so a recycled row does not show the value of
            // another group.
            holder.currentIvalueEdit.setText("");
            holder.currentSvalueEdit.setText("");
            
            return rootView;
        }
        
        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }
 
        @Override
        public boolean hasStableIds()
        {
        	// Ids are plain positions, so they are not stable across data changes.
        	return false;
        }
        
        @Override
        public void onGroupExpanded(int groupPosition) {
        	super.onGroupExpanded(groupPosition);
        	
        	// Keeps only one group open. With group 1 open and group 3 expanded, collapseGroup(1)
        	// runs onGroupCollapsed, which sets expandedGroup to -1, and then expandedGroup
        	// becomes 3.
        	if (expandedGroup != groupPosition) {
	        	if (expandedGroup != -1) {
	        		listView.collapseGroup(expandedGroup);
	        	}
	        	expandedGroup = groupPosition;
	        	
	        	UiUtils.handleSoftInput(getActivity(), listView, View.GONE);
        	}
        }
        
        @Override
        public void onGroupCollapsed(int groupPosition) {
        	super.onGroupCollapsed(groupPosition);
        	
        	// Collapsing a group other than the tracked one changes nothing and leaves the
        	// keyboard alone.
        	if (expandedGroup == groupPosition) {
	        	expandedGroup = -1;
	        	
	        	UiUtils.handleSoftInput(getActivity(), listView, View.GONE);
        	}
        }
    }
    
    /**
     * Returns the first regular file named questions.xml in the HealthQuestion folder on external
     * storage, or null.
     */
    public static File findQuestionFile() {
		String filePath = Environment.getExternalStorageDirectory().toString() + "/.ifora_hm";
    	File dir = new File(filePath + "/HealthQuestion");
    	ArrayList files = DateFormatter.listFiles(dir);
    	for (int i = 0; i < files.size(); ++i) {
    		File file = (File) files.get(i);
    		if (file.isFile() && file.getName().equals("questions.xml")) {
    			return file;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Deletes the HealthQuestion folder copied from assets; it does nothing when storage is
     * removed or the folder is absent.
     */
    public static void deleteQuestionCache() {
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
			return;
		}
		
    	File dir = new File(Environment.getExternalStorageDirectory().toString() + "/.ifora_hm/HealthQuestion");
    	if (!dir.exists()) {
    		return;
    	}
    	
		DateFormatter.deleteFile(dir);
    }
    
    /**
     * A pull-parser state machine. The last question, options or option start tag sets
     * currentType, which end tags never reset. Text is trimmed with newlines removed, and empty
     * text is skipped. In state 0, id creates the questionnaire. In state 1, answer starts an
     * Answer and text sets its title and appends it. In state 3, type starts an Option, editable
     * and editvalue fill it, and text sets its label and appends it. Text in state 2 is ignored.
     * Non-numeric id, answer, type or editable text throws NumberFormatException, which is not
     * caught here.
     */
    private static Questionnaire parseFromXMLFile(Context context, String filePath) {
    	int currentType = 0;
    	String currentTag = "";
    	Questionnaire result = null;
    	Questionnaire questionnaire = null;
    	Answer answer = null;
    	Option option = null;
    	InputStream is = null;
    	if (!TextUtils.isEmpty(filePath)) {
    		try {
		        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        
		        final XmlPullParser parser = factory.newPullParser();
		        context.getResources().getAssets();
		        is = new FileInputStream(filePath);
		        // The file is read as UTF-8.
		        parser.setInput(new InputStreamReader(is, "utf-8"));
				
		        int event = parser.getEventType();
		        while (event != XmlPullParser.END_DOCUMENT) {
		        	switch (event) {
		        		case XmlPullParser.START_TAG:
		        			currentTag = parser.getName();
		        			if (currentTag.equals("question")) {
		        				currentType = 1;
		        			} else if (currentTag.equals("options")) {
		        				currentType = 2;
		        			} else if (currentTag.equals("option")) {
		        				currentType = 3;
		        			}
		        			break;
		        			
		                case XmlPullParser.TEXT:
		                	String text = parser.getText().trim().replace("\n", "");
		                	if (!TextUtils.isEmpty(text)) {
			                	switch (currentType) {
			                		case 0:
			                			if (currentTag.equals("id")) {
			                				questionnaire = new Questionnaire();
			                				// The questionnaire exists only once an id has been
			                				// read, so any question text before it would hit a
			                				// null reference.
			                				questionnaire.id = Long.valueOf(text);
			                				questionnaire.answers = new ArrayList();
			                			}
			                			break;
			                			
			                		case 1:
			                			if (currentTag.equals("answer")) {
			                				answer = new Answer();
			                				answer.selected = Integer.valueOf(text);
			                				answer.options = new ArrayList();
			                			} else if (currentTag.equals("text")) {
			                				answer.title = text;
			                				questionnaire.answers.add(answer);
			                			}
			                			break;
			                			
			                		case 3:
					                	if (currentTag.equals("type")) {
					                		// type must be the first child of each option, because
					                		// it creates the Option that the other children fill.
					                		option = new Option();
					                		option.value = "";
					                		option.inputType = Integer.valueOf(text);
					                	} else if (currentTag.equals("editable")) {
					                		option.editable = Integer.valueOf(text);
					                	} else if (currentTag.equals("text")) {
					                		option.text = text;
					                		answer.options.add(option);
					                		questionnaire.answers.set(questionnaire.answers.size() - 1, answer);
					                	} else if (currentTag.equals("editvalue")) {
					                		// editvalue may come before or after text, since the
					                		// Option object already added is the one being
					                		// changed.
					                		option.value = text;
					                	}
					                	break;
			                	}
		                	}
		                	break;
		        	}
			        
		            event = parser.next();
		        }
		        
		        is.close();
		        // result is set only after the whole document has been read, so an error partway
		        // through returns null instead of a partial tree.
		        result = questionnaire;
	    	} catch (FileNotFoundException e) {
	    		e.printStackTrace();
	    	} catch (XmlPullParserException e) {
	    		e.printStackTrace();
			} catch (IOException e) {
	    		e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignore) {}
				}
			}
    	}
    	
    	return result;
    }
    
    /**
     * Copies the list structure and every Answer and Option into new objects, so edits to the live
     * tree leave the copy unchanged; strings are shared because they are immutable, and null lists
     * stay null.
     */
    public static Questionnaire copyQuestionnaire(Questionnaire questionnaire) {
    	if (questionnaire == null) {
    		return null;
    	}
    	
    	Questionnaire copy = new Questionnaire();
    	copy.id = questionnaire.id;
    	if (questionnaire.answers != null) {
    		copy.answers = new ArrayList();
    		for (int i = 0; i < questionnaire.answers.size(); ++i) {
    			Answer answer = (Answer) questionnaire.answers.get(i);
    			Answer copyAnswer = new Answer();
    			copyAnswer.selected = answer.selected;
    			copyAnswer.title = answer.title;
    			if (answer.options != null) {
    				copyAnswer.options = new ArrayList();
    				for (int j = 0; j < answer.options.size(); ++j) {
    					Option option = (Option) answer.options.get(j);
    					Option copyOption = new Option();
    					copyOption.inputType = option.inputType;
    					copyOption.editable = option.editable;
    					copyOption.text = option.text;
    					copyOption.value = option.value;
    		    		copyAnswer.options.add(copyOption);
    				}
    			}
    			copy.answers.add(copyAnswer);
    		}
    	} else {
    		copy.answers = null;
    	}
    	return copy;
    }
}
