package pritebex;

/**
 * Finds an element's text in a message as plain text, so a message that is not well-formed XML
 * still gives its values.
 */
public class GrepElementTag {

	// The text between the index-th (from 0) <tag> and its </tag>, or "" when there is none.
	public String gettagvalue(String message, String tag, int index) {
		int start = -1;
		for (int n = 0; n <= index; n++) {
			// Each search starts one past the previous match, so index 1 finds the second opening
			// tag.
			start = message.indexOf("<" + tag + ">", start + 1);
			if (start < 0)
				return "";
		}
		// Skips the opening tag, which is the tag name plus its two angle brackets: for "Name"
		// that is 4 + 2 = 6 characters.
		start += tag.length() + 2;
		int end = message.indexOf("</" + tag + ">", start);
		return end < 0 ? "" : message.substring(start, end);
	}
}
