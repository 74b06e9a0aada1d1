/*
 * Loads a text asset through the given context's asset manager and decodes it with the stored
 * encoding. It hands back the whole file as one string. Any failure while opening or reading
 * escapes unchanged, including checked IOExceptions, without being declared.
 */
package app.html;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class AssetFileReader {
	private final Context context;
	private final String encoding;

	public AssetFileReader(Context context, String encoding) {
		this.context = context;
		this.encoding = encoding;
	}

	/**
	 * Lines are joined with "\n" between them, so "a\nb" comes back as "a\nb".
	 */
	public final String readAssetFile(String fileName) {
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.context.getAssets().open(fileName), this.encoding));
			StringBuilder stringBuilder = new StringBuilder();
			// The separator is empty for the first line, so no leading newline is added, and any
			// trailing line break in the file is dropped.
			String separator = "";
			while (true) {
				String readLine = bufferedReader.readLine();
				if (readLine != null) {
					stringBuilder.append(separator).append(readLine);
					separator = "\n";
				} else {
					bufferedReader.close();
					return stringBuilder.toString();
				}
			}
		} catch (Throwable throwable) {
			// The throw statement satisfies the compiler's return check, because rethrow itself
			// always throws.
			throw rethrow(throwable);
		}
	}

	// Rethrows checked exceptions without declaring them in the signature
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		throw (T) throwable;
	}
}
