/*
 * Confirms a question dialog: it snapshots the owner's questionnaire, passes the stored result
 * type and data on, and then allows tab changes again.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

public final class ConfirmClickListener implements DialogInterface.OnClickListener
{
  public final QuestionFragment owner;
  public final int resultType;
  public final Object resultData;

  public ConfirmClickListener(QuestionFragment owner, int resultType, Object resultData)
  {
    this.owner = owner;
    this.resultType = resultType;
    this.resultData = resultData;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.savedQuestionnaire = QuestionFragment.copyQuestionnaire(this.owner.questionnaire);
    this.owner.handleDialogResult(this.resultType, R.string.no, this.resultData);
    this.owner.suppressTabChange = false;
  }
}
