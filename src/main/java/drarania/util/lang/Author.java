package drarania.util.lang;

/**
 * 	This class holds the author section of a drarania language file.
 */
public class Author {

	private String name;
	private String nickName;
	private String email;
	private String date;
	private String other;

	public void setName(String s) {
		name = s;
	}

	public void setNickName(String s) {
		nickName = s;
	}

	public void setEmail(String s) {
		email = s;
	}

	public void setDate(String s) {
		date = s;
	}

	public void setOther(String s) {
		other = s;
	}
}
