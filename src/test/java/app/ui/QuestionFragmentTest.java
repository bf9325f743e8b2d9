/*
 * Tests the health questionnaire that is opened from the profile screen. openProfile sets the
 * emulated external storage state, starts the activity and opens Settings › Profile. openQuestions
 * taps the profile's health-profile button and takes the questionnaire from the same child
 * fragment stack. With storage mounted, one answer is chosen and saved through the back button's
 * confirm dialog, and the XML file on external storage is scanned to check the answers; reopening
 * the screen shows the choice again. With storage removed, the list has no groups.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentManager;

import app.database.PrefsUtils;

import com.velveria.tdlink.hm2.MainActivity;
import com.velveria.tdlink.hm2.R;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/* The health questionnaire is copied to external storage and rewritten there on save. */
@RunWith(RobolectricTestRunner.class)
public class QuestionFragmentTest {

    @Test
    public void aChosenAnswerIsWrittenToTheQuestionnaireFileAndReadBack() throws Exception {
        MainActivity activity = openProfile(Environment.MEDIA_MOUNTED);
        QuestionFragment questions = openQuestions(activity);
        // The questionnaire copy sits under the external storage root, at the path the screen
        // writes it to.
        File file = new File(Environment.getExternalStorageDirectory(), ".ifora_hm/HealthQuestion/questions.xml");
        assertTrue(file.isFile()); // copied from the assets
        // All five questions are loaded from the copied file.
        assertEquals(5, questions.questionnaire.answers.size());

        ExpandableListView list = questions.listView;
        list.expandGroup(0);
        Host.idle();
        // With group 0 expanded, the flat list has the group header at 0 and its children from 1,
        // so child 1 is at flat position 2.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1));
        // performItemClick needs the row view, which sits at the flat position minus the first
        // visible position among the list's child views.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 1); // "Type 2"
        Host.idle();
        questions.backButton.performClick();
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Each answer element holds an integer: the chosen child index (1 here) for the first
        // question, and -1 for each of the four unanswered ones, five in all.
        Matcher answers = Pattern.compile("<answer>(-?\\d+)</answer>").matcher(xml);
        assertTrue(answers.find());
        assertEquals("1", answers.group(1));
        int count = 1;
        while (answers.find()) {
            assertEquals("-1", answers.group(1));
            count++;
        }
        assertEquals(5, count);

        // back on the profile: open the questionnaire again
        assertEquals(1, openQuestions(activity).questionnaire.answers.get(0).selected);
    }

    @Test
    public void withoutExternalStorageTheQuestionnaireOpensEmpty() {
        QuestionFragment questions = openQuestions(openProfile(Environment.MEDIA_REMOVED));
        // With no storage mounted, the adapter has no groups at all.
        assertEquals(0, questions.listView.getExpandableListAdapter().getGroupCount());
    }

    // Settings › Profile, with the external storage in the given state
    private static MainActivity openProfile(String storageState) {
        // The storage state is set before the activity starts, so the screens see it from their
        // first use.
        ShadowEnvironment.setExternalStorageState(storageState);
        PrefsUtils.savePreference(RuntimeEnvironment.getApplication(), "HELP_DIALOG_CONFIRMED", Boolean.TRUE);
        MainActivity activity = Host.startMainActivity();
        activity.tabHost.setCurrentTabByTag("TAB_SETTING");
        Host.idle();
        activity.findViewById(R.id.btn_profile).performClick();
        Host.idle();
        return activity;
    }

    private static QuestionFragment openQuestions(MainActivity activity) {
        // The fragment tagged "h2" holds both the profile and the questionnaire in its child
        // fragment manager.
        FragmentManager stack = activity.getSupportFragmentManager().findFragmentByTag("h2").getChildFragmentManager();
        ProfileFragment profile = (ProfileFragment) stack.findFragmentByTag("ProfileFragment");
        profile.healthProfileButton.performClick();
        Host.idle();
        return (QuestionFragment) stack.findFragmentByTag("QuestionFragment");
    }
}
