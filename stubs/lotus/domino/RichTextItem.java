// Stand-in for HCL Notes' lotus.domino.RichTextItem: a rich text item, held as its paragraphs' text.
package lotus.domino;

public class RichTextItem extends Item {
	RichTextItem(Document parent, String name) {
		super(parent, name, RICHTEXT);
	}

	public String getUnformattedText() throws NotesException {
		return getText();
	}
}
