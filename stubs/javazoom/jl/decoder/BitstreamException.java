// Stands in for the MPEG audio decoder library's BitstreamException (javazoom.jl.decoder.BitstreamException).
package javazoom.jl.decoder;

/**
 * Extends Exception directly and takes only a cause, unlike the decoder library's
 * BitstreamException, which extends JavaLayerException and carries an error code.
 */
public class BitstreamException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BitstreamException(Throwable cause)
	{
		super(cause);
	}
}
