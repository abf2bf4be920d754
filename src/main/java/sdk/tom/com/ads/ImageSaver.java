/*
 * Writes a Bitmap as PNG under the MD5 hex of its URL, so one URL always maps to one file and a
 * later save overwrites it; the stream closes even if compress throws.
 */
package sdk.tom.com.ads;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 广告图片存为 PNG：files/.qiji/hash(url)
 */
public class ImageSaver {
	public void save(Bitmap bitmap, String url, Context context) throws IOException {
		File dir = new File(context.getFilesDir(), ".qiji");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, AdUtils.hash(url)));
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
