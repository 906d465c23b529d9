import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class ResourceReader {

	/**
	 * Find a resource located next to a class
	 *
	 * @param ref A reference class
	 * @param resource Path of the resource
	 */
	static final InputStream openResource(Class ref, String resource) {
		// Returns null when no resource matches. A leading '/' makes the path absolute instead of
		// relative to the class's package.
		return ref.getResourceAsStream(resource);
	}

	/**
	 * Create reader from resource next to given class
	 *
	 * @param ref
	 *            A reference class
	 * @param resource
	 *            Name of resource
	 */
	static final InputStreamReader openReader(Class ref, String resource) {
		// Returns null for a missing resource or missing UTF-8 support, so callers must check
		// before reading.
		InputStream inputStream = openResource(ref, resource);

		if (inputStream == null) {
			return null;
		}

		return newUtf8Reader(inputStream);
	}

	/**
	 * Create UTF-8 reader from a given inputstream
	 *
	 * @param inputStream
	 *            An open input stream
	 * @return The reader, or null if UTF-8 is not supported
	 */
	static final InputStreamReader newUtf8Reader(InputStream inputStream) {
		InputStreamReader reader;

		try {
			reader = new InputStreamReader(inputStream, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return null;
		}

		return reader;
	}

	/**
	 * Read a line from reader
	 *
	 * The line ends at '\r' or '\n'; a '\n' that starts a line, as the second half of "\r\n", is
	 * skipped, so both DOS and Unix formats are supported. An empty Unix line is skipped the same
	 * way.
	 *
	 * @param reader
	 *            Some reader instance that reaches to the end of stream.
	 * @param line
	 *            A buffer to append the line, after it was cleared.
	 *
	 * @return The updated length of this buffer; zero at end of stream or on an empty line.
	 */
	static int readLine(InputStreamReader reader, StringBuffer line) throws IOException {

		line.setLength(0);

		int c;
		while ((c = reader.read()) != -1) {
			if ((c == '\r')) {
				break;
			}

			if ((c == '\n')) {
				if (line.length() == 0)
					continue;
				break;
			}

			line.append((char)c);
		}

		// Zero means either end of stream or an empty line, and callers cannot tell them apart.
		return line.length();
	}

	/**
	 * Read a line from reader with escaped string conventions.
	 *
	 * This function recognizes these escapes:
	 * - '\\' to '\'
	 * - '\"' to '"'
	 * - '\n' to '0x0a' (new line)
	 *
	 * @param reader
	 *            Some reader instance that reaches to the end of stream.
	 * @param line
	 *            A buffer to append the line, after it was cleared.
	 *
	 * @return The updated length of this buffer; zero at end of stream or on an empty line.
	 */
	static int readEscapedLine(InputStreamReader reader, StringBuffer line) throws IOException {
		// If not -1, then refers to the index of last escape character.
		int last = -1;

		line.setLength(0);

		int c;
		// For example, input Say \"hi\" yields Say "hi". A backslash pair before n stays as one
		// literal backslash followed by n, because the pair collapses before the n is seen.
		while ((c = reader.read()) != -1) {
			if ((c == '\r')) {
				break;
			}
			if ((c == '\n')) {
				if (line.length() == 0)
					continue;
				break;
			}
			// Escape something
			if ((last >= 0)) {
				if ((c == 'n')) {
					// This is a '\n' substring, transform the escape character into a single new-line character.
					line.setCharAt(last, '\n');
					last = -1;
					continue;
				}
				if ((c == '\\')) {
					// A doubled backslash keeps only the first one.
					last = -1;
					continue;
				}
				if ((c == '\"')) {
					// Replace the escape character with a quote.
					line.setCharAt(last, '\"');
					last = -1;
					continue;
				}
				// Any other character leaves the backslash as it is.
				last = -1;
			}
			// Remember escape character position.
			if ((c == '\\')) {
				// This is the index the backslash will have in line, taken before it is appended.
				last = line.length();
			}

			line.append((char)c);
		}

		return line.length();
	}
}
