/*
 * When its dialog button is clicked, writes the owner QuestionFragment's current answers into the
 * XML file at the owner's filePath. After the write it stores a snapshot as the saved
 * questionnaire and reports R.string.yes. Each answer's selection and title, and each option's
 * type, editable flag, text and value, go into question and option elements through DateFormatter
 * helpers. Then the whole document is serialized back over the same file. On a parse, I/O or
 * transform failure it prints the trace and returns without taking the snapshot or reporting.
 * Either way the owner's suppressTabChange flag ends up false.
 */
package app.ui;

import android.content.DialogInterface;

import com.velveria.tdlink.hm2.R;

import format.DateFormatter;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XmlExportClickListener implements DialogInterface.OnClickListener {
    public final QuestionFragment owner;
    public final int requestCode;
    public final Object extra;

    public XmlExportClickListener(QuestionFragment owner, int requestCode, Object extra) {
        this.owner = owner;
        this.requestCode = requestCode;
        this.extra = extra;
    }

    public void onClick(DialogInterface dialog, int which) {
        QuestionFragment fragment = owner;
        String filePath = fragment.filePath;
        QuestionFragment.Questionnaire questionnaire = fragment.questionnaire;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Entity references stay in the tree as reference nodes instead of being replaced by
            // their text.
            factory.setExpandEntityReferences(false);
            DocumentBuilder dbBuilder = factory.newDocumentBuilder();
            // Reads the file that is later overwritten, so it must already exist and parse as XML.
            Document document = dbBuilder.parse(new File(filePath));
            // The first questions element is the root for all the writing below.
            Element root = (Element) document.getElementsByTagName("questions").item(0);
            DateFormatter.clearElement(root);
            Element question = DateFormatter.appendElement(root, "question");
            // Answers map to question elements by position, so the file is expected to hold one
            // question element per answer.
            for (int questionIndex = 0; questionIndex < questionnaire.answers.size(); questionIndex++) {
                QuestionFragment.Answer answer = questionnaire.answers.get(questionIndex);
                DateFormatter.appendTextElement(document, question, "answer", answer.selected);
                DateFormatter.appendTextElement(document, question, "text", answer.title);
                Element answers = DateFormatter.appendElement(question, "options");
                Element optionRoot = DateFormatter.appendElement(answers, "option");
                for (int optionIndex = 0; optionIndex < answer.options.size(); optionIndex++) {
                    QuestionFragment.Option option = answer.options.get(optionIndex);
                    DateFormatter.appendTextElement(document, optionRoot, "type", option.inputType);
                    DateFormatter.appendTextElement(document, optionRoot, "editable", option.editable);
                    DateFormatter.appendTextElement(document, optionRoot, "text", option.text);
                    DateFormatter.appendTextElement(document, optionRoot, "editvalue", option.value);
                    // Moves optionRoot to the next option element by position inside this options
                    // element; the lookup is skipped after the last option, so it never goes past
                    // the end.
                    if (optionIndex < answer.options.size() - 1) {
                        int nextIndex = optionIndex + 1;
                        NodeList nodes = answers.getElementsByTagName("option");
                        optionRoot = nodes.getLength() > 0 ? (Element) nodes.item(nextIndex) : null;
                    }
                }
                // Moves question to the next question element under the root in the same
                // positional way, skipped after the last answer.
                if (questionIndex < questionnaire.answers.size() - 1) {
                    int nextIndex = questionIndex + 1;
                    NodeList nodes = root.getElementsByTagName("question");
                    question = nodes.getLength() > 0 ? (Element) nodes.item(nextIndex) : null;
                }
            }

            TransformerFactory transformFactory = TransformerFactory.newInstance();
            // A transformer with no stylesheet copies the document unchanged, so this writes the
            // edited tree back to filePath.
            Transformer transformer = transformFactory.newTransformer();
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(new File(filePath));
            transformer.transform(source, result);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
            // The saved snapshot stays as it was and no result is reported, so only the flag is
            // reset.
            fragment.suppressTabChange = false;
            return;
        } catch (TransformerException e) {
            e.printStackTrace();
            fragment.suppressTabChange = false;
            return;
        }
        // The snapshot is taken only after the file has been written.
        fragment.savedQuestionnaire = QuestionFragment.copyQuestionnaire(fragment.questionnaire);
        fragment.handleDialogResult(requestCode, R.string.yes, extra);
        fragment.suppressTabChange = false;
    }
}
