package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

public final class ConfirmClickListener implements DialogInterface.OnClickListener
{
  public final QuestionFragment dialog;
  public final int resultType;
  public final Object resultData;

  public ConfirmClickListener(QuestionFragment paramQuestionFragment, int resultType, Object resultData)
  {
    this.dialog = paramQuestionFragment;
    this.resultType = resultType;
    this.resultData = resultData;
  }

  @Override
  public final void onClick(DialogInterface paramDialogInterface, int which)
  {
    QuestionFragment localQuestionFragment = this.dialog;
    localQuestionFragment.savedQuestionnaire = QuestionFragment.copyQuestionnaire(localQuestionFragment.questionnaire);
    localQuestionFragment.handleDialogResult(this.resultType, R.string.no, this.resultData);
    this.dialog.suppressTabChange = false;
  }
}
