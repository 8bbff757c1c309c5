/*
 * Holds one station comment as four strings fixed at construction. It is Serializable with a fixed
 * serialVersionUID, so its serialized form stays readable while the fields stay the same.
 */
package fm.rockola.rockolafm.modelo;

import java.io.Serializable;

/**
 * A comment left on a station, as getMessages gives it. The date stays the server's string.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String creationDate;
	private final String content;
	private final String authorName;
	private final String authorUrlName;

	/**
	 * Nothing is checked or parsed, so any argument may be null.
	 */
	public Message(String creationDate, String content, String authorName, String authorUrlName) {
		this.creationDate = creationDate;
		this.content = content;
		this.authorName = authorName;
		this.authorUrlName = authorUrlName;
	}

}
