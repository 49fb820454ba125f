package app.dranovo;

/**
 * An SGF text or property that cannot be read; the message may be null.
 */
class SgfException extends Exception {
	SgfException(String message) {
		super(message);
	}
}
