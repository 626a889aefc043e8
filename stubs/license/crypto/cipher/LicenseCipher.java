package license.crypto.cipher;

/**
 * Stand-in for the maker's licence library, which is not served. It decodes nothing: every
 * decrypt is refused, so no licence passes.
 */
public class LicenseCipher
{
	public LicenseCipher(byte[] key)
	{
	}

	public String decrypt(String text)
	{
		throw new UnsupportedOperationException("The licence library is a stand-in: it decrypts nothing.");
	}

	public void reset()
	{
	}
}
