/*
 * Reports three integers: the display's short side in pixels and the tallest video height that a
 * non-software decoder accepts for HEVC and for AVC. getDisplayInfo combines minDisplaySize and
 * maxCodecHeight, and each of them reports 0 when the system gives no usable answer.
 */
package app.device;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.view.Display;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Altura do painel e maior altura de vídeo que os decodificadores de hardware
 * aceitam para HEVC e AVC.
 */
public final class DeviceDisplayInfo {
	private DeviceDisplayInfo() {
	}

	public static final DeviceDisplayInfo instance = new DeviceDisplayInfo();

	public Map getDisplayInfo(Context context) {
		return MapsKt.mapOf(TuplesKt.to("displayHeight", minDisplaySize(context)), TuplesKt.to("hevcMaxHeight", maxCodecHeight("video/hevc")),
				TuplesKt.to("avcMaxHeight", maxCodecHeight("video/avc")));
	}

	/**
	 * Takes each mode's shorter side and keeps the largest. For example, modes 1080x2400 and
	 * 1440x3200 give 1440.
	 */
	private int minDisplaySize(Context context) {
		Object service = context.getSystemService(Context.DISPLAY_SERVICE);
		DisplayManager dm = service instanceof DisplayManager ? (DisplayManager)service : null;
		if (dm == null) {
			return 0;
		}
		Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
		if (display == null) {
			return 0;
		}
		int height = 0;
		try {
			Iterator iterator = Arrays.asList(display.getSupportedModes()).iterator();
			while (iterator.hasNext()) {
				Display.Mode mode = (Display.Mode) iterator.next();
				// Taking the minimum of width and height makes the result the same in portrait and
				// landscape.
				height = Math.max(height, Math.min(mode.getPhysicalWidth(), mode.getPhysicalHeight()));
			}
		} catch (Exception ignored) {
		}
		// Falls back to the current real size when no mode gave a value or getSupportedModes
		// threw.
		if (height == 0) {
			Point point = new Point();
			display.getRealSize(point);
			height = Math.min(point.x, point.y);
		}
		return height;
	}

	/**
	 * From API 29 the platform flag decides. Earlier releases match the name prefixes of the
	 * platform's software codecs, lowercased with Locale.ROOT so that the device locale cannot
	 * change the comparison.
	 */
	private boolean isSoftwareCodec(MediaCodecInfo info) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return info.isSoftwareOnly();
		}
		String name = info.getName();
		String lower = name.toLowerCase(Locale.ROOT);
		return lower.startsWith("omx.google.") || lower.startsWith("c2.android.");
	}

	// Maior altura que um decodificador de hardware aceita para o tipo de mídia.
	private int maxCodecHeight(String mimeType) {
		int height = 0;
		try {
			// REGULAR_CODECS leaves out codecs meant only for tunneled or special playback.
			Iterator iterator = Arrays.asList(new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()).iterator();
			while (iterator.hasNext()) {
				MediaCodecInfo codecInfo = (MediaCodecInfo) iterator.next();
				if (!codecInfo.isEncoder() && !isSoftwareCodec(codecInfo)) {
					String[] supportedTypes = codecInfo.getSupportedTypes();
					int length = supportedTypes.length;
					int index = 0;
					while (true) {
						if (index >= length) {
							break;
						}
						if (supportedTypes[index].equalsIgnoreCase(mimeType)) {
							MediaCodecInfo.CodecCapabilities capabilitiesForType = codecInfo.getCapabilitiesForType(mimeType);
							MediaCodecInfo.VideoCapabilities videoCaps = capabilitiesForType.getVideoCapabilities();
							// A codec without video capabilities is skipped by leaving the type
							// loop.
							if (videoCaps == null) {
								break;
							}
							int intValue;
							// Answers in buckets first: an exact 3840x2160 or 1920x1080 gives 2160
							// or 1080. Otherwise it uses the upper bound of supported heights, so
							// a decoder capped at 720 lines yields 720.
							if (videoCaps.isSizeSupported(3840, 2160)) {
								intValue = 2160;
							} else if (videoCaps.isSizeSupported(1920, 1080)) {
								intValue = 1080;
							} else {
								intValue = videoCaps.getSupportedHeights().getUpper().intValue();
							}
							height = Math.max(height, intValue);
							break;
						}
						index++;
					}
				}
			}
		} catch (Exception ignored) {
		}
		return height;
	}
}
