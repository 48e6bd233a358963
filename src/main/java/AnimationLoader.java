/*
 * Loads animation resources for a list of type ids, keeps them in arrays indexed by position, and
 * draws their frames with the MIDP Graphics API. load releases the images of types that are no
 * longer wanted, moves the current set into the cached fields with backup, and builds new type and
 * key tables from GameData. restore then reuses cached animations whose type and key both match,
 * and reads each missing one from "<name>.anj". It does this through the shared input field, which
 * AnimationData reads via getInputStream and readStringFrom, before clearBackup drops the old set.
 * The query and drawAction methods map an action step to a frame, a frame to its parts or sprites,
 * and a sprite to a clip of an ImageBank image.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * AnimationLoader 用于管理所有的Animation信息，包括加载,删除,保留等操作
 * 
 */
public final class AnimationLoader {

	/**
	 * Stream of the .anj file being read; restore opens it, AnimationData reads it, and restore
	 * closes it and sets it to null after each file.
	 */
	private DataInputStream input;

	private String resourceName;

	/**
	 * resourceTypes, resourceKeys and animations are parallel arrays of this length; a position in
	 * them is the animindex the query and draw methods take.
	 */
	private int resourceCount;

	private short[] resourceTypes;

	private int[] resourceKeys;

	private AnimationData[] animations;

	/**
	 * The cached fields hold the previous set only between backup and clearBackup inside load.
	 */
	private int cachedCount;

	private short[] cachedTypes;

	private int[] cachedKeys;

	private AnimationData[] cachedAnimations;

	private String lastString;

	/**
	 * Scratch values rewritten on every drawAction call.
	 */
	private int frameIndex;

	private int clipIndex;

	private int spriteTotal;

	private int imageIndex;

	private int drawX;

	private int drawY;

	private Runtime runtime;

	/**
	 * Free memory before one file's load minus free memory after it, printed per file.
	 */
	private long memoryUsed;

	private long memoryBefore;

	/**
	 * Shared region used by applyClipRect, initially a 240 by 320 area at the origin; setClipRect
	 * overwrites it in place.
	 */
	public static int[] clipRect = new int[] { 0, 0, 240, 320 };

	/**
	 * 加载新的Animation文件
	 */
	public final void load(final int typesize, final short[] types) {
		// Release here compares types only, while restore reuses an old animation only when type
		// and key both match. Example: old types {1,2}, new {2,3}: images of 1 are released, 2 is
		// reused if its key is unchanged, and 3 is read from its file.
		int i;
		int j;
		// 如果已有animations, 则释放本次不再需要的动画图片
		if (animations != null) {
			// 检查已加载的动画类型是否存在于本次要加载的类型列表中
			boolean inType;
			for (i = resourceCount - 1; i >= 0; --i) {
				inType = false;
				for (j = typesize - 1; j >= 0; --j) {
					if (resourceTypes[i] == types[j]) {
						inType = true;
						break;
					}
				}
				// 如果不存在要加载的文件列表中,则释放该动画的图片资源
				if (!inType) {
					for (j = AnimationData.getImageFileCount(animations[i]) - 1; j >= 0; --j) {
						ImageBank.release(AnimationData.getImageIds(animations[i])[j]);
					}
				}
			}
		}
		// 备份旧的Animations
		backup();
		// 把本次加载的类型文件保留
		resourceCount = typesize;
		resourceTypes = new short[resourceCount];
		resourceKeys = new int[resourceCount];
		animations = new AnimationData[resourceCount];
		for (i = resourceCount - 1; i >= 0; --i) {
			resourceTypes[i] = types[i];
			// The key comes from GameData.spriteKeys at the position the type has in
			// GameData.spriteIds.
			resourceKeys[i] = GameData.spriteKeys[indexOfType(types[i])];
		}
		runtime = Runtime.getRuntime();
		// Collecting garbage first makes the free-memory figure reflect live data more closely.
		System.gc();
		memoryBefore = runtime.freeMemory();
		System.out.println(new StringBuffer("total:").append(memoryBefore).append(
				"B (").append(memoryBefore >> 10).append("KB)").toString());
		System.out.println("//===========================================//");
		System.out.println("//             ANJ Memory State              //");
		System.out.println("//===========================================//");
		restore();
		clearBackup();
	}

	/**
	 * 读取长度为size的String
	 */
	private String readString(final int size) throws Exception {
		final byte[] bytes = new byte[size];
		for (int i = 0; i < size; ++i) {
			bytes[i] = input.readByte();
		}
		// Decodes with the platform default encoding and also keeps the result in lastString.
		lastString = new String(bytes, 0, size);
		return lastString;
	}

	/**
	 * Linear search of GameData.spriteIds; prints a message and returns -1 when the type is
	 * absent.
	 */
	private static int indexOfType(final short type) {
		int i = 0;
		do {
			if (type == GameData.spriteIds[i]) {
				return i;
			}
			++i;
		} while (i != GameData.spriteIds.length);
		System.out.println(new StringBuffer("Type Key Error:").append(type)
				.append(" doesn't exit in type table.").toString());
		return -1;
	}

	/**
	 * 备份旧的Animation数据
	 */
	private void backup() {
		// On the first load there is nothing to back up.
		if (animations == null) {
			return;
		}
		cachedCount = resourceCount;
		cachedTypes = resourceTypes;
		cachedKeys = resourceKeys;
		cachedAnimations = animations;
		resourceTypes = null;
		resourceKeys = null;
		animations = null;
		resourceCount = 0;
	}

	/**
	 * 清除旧的Animation数据
	 */
	private void clearBackup() {
		cachedCount = 0;
		cachedTypes = null;
		cachedKeys = null;
		cachedAnimations = null;
	}

	/**
	 * 恢复已备份的Animation数据, 并加载缺少的Animation
	 */
	private void restore() {
		int i;
		int j;
		// First pass reuses cached animations with the same type and key, so unchanged ones are
		// not read again.
		for (i = 0; i < resourceCount; ++i) {
			for (j = 0; j < cachedCount; ++j) {
				if ((resourceTypes[i] == cachedTypes[j])
						&& (resourceKeys[i] == cachedKeys[j])) {
					animations[i] = cachedAnimations[j];
					break;
				}
			}
		}
		// Cached animations not matched above are no longer referenced by this loader.
		cachedAnimations = null;
		for (i = 0; i < resourceCount; ++i) {
			if (animations[i] == null) {
				animations[i] = new AnimationData(this, resourceKeys[i], null);
				resourceName = GameData.spriteNames[indexOfType(resourceTypes[i])];
				try {
					// The file name is the GameData sprite name plus ".anj", resolved by
					// getResourceAsStream relative to this class.
					final InputStream stream = getClass()
							.getResourceAsStream(
									new StringBuffer(String
											.valueOf(resourceName)).append(
											".anj").toString());
					// 资源不存在时返回null而不抛出异常
					if (stream == null) {
						throw new IOException();
					}
					input = new DataInputStream(stream);
				} catch (Exception exc) {
					System.out
							.println(new StringBuffer(
									String.valueOf(resourceName)).append(
									".anj not exist!").toString());
					// A missing file resets the entry to null so the header check and the data
					// load are skipped for it.
					animations[i] = null;
				}
				// 检查anj文件的版本标识
				try {
					// The file must start with this exact int. Otherwise a message is printed, the
					// stream is closed and restore returns: this entry keeps an unread
					// AnimationData, and later entries that still need reading stay null.
					if (animations[i] != null && input.readInt() != 1634349568) {
						System.out
								.println("Animate version error.Please update your Animate.exe to version 1.60c.");
						input.close();
						return;
					}
				} catch (IOException exc) {
				}
				// Collecting garbage on both sides of the load makes the free-memory difference
				// approximate what this file's data takes.
				System.gc();
				memoryUsed = runtime.freeMemory();
				if (animations[i] != null) {
					try {
						// Read errors are swallowed, so a short file leaves the remaining arrays
						// unread or partly filled.
						AnimationData.load(animations[i]);
					} catch (Exception exc1) {
					}
				}
				System.gc();
				memoryUsed -= runtime.freeMemory();
				System.out.println(new StringBuffer(String
						.valueOf(resourceName)).append(".anj used ").append(
						memoryUsed).append("B (").append(memoryUsed >> 10)
						.append("KB)").toString());
				// Errors here are ignored, including input being null after a missing file.
				try {
					input.close();
					input = null;
				} catch (Exception exc) {
				}
			}
		}
	}

	/**
	 * Linear search over the loaded types; returns the animindex, or -1 with a message.
	 */
	public final int indexOfResourceType(final short type) {
		int i = 0;
		do {
			if (type == resourceTypes[i]) {
				return i;
			}
			++i;
		} while (i != resourceCount);
		System.out.println(new StringBuffer("Resource Type ").append(type)
				.append(" haven't load.").toString());
		return -1;
	}

	/**
	 * Returns the position of the action id, or 0 when no action matches, so an unknown id plays
	 * the first action.
	 */
	public final int indexOfActionId(final int animindex, final int id) {
		int i = 0;
		while (true) {
			if (id == AnimationData.getActionIds(animations[animindex])[i]) {
				return i;
			}
			++i;
			if (i == AnimationData.getActionCount(animations[animindex])) {
				return 0;
			}
		}
	}

	public final int getActionFrameCount(final int animindex, final int actindex) {
		return AnimationData.getActionFrameCounts(animations[animindex])[actindex];
	}

	/**
	 * The stored part x is treated as a centre: the frame origin is added and half the width
	 * subtracted. Example: x 10, origin -5, width 21 gives 10 + (-5) - 10 = -5.
	 */
	public final int getPartX(final int animindex, final int actindex,
			final int frameindex, final int partindex) {
		return AnimationData.getPartXs(animations[animindex])[AnimationData
				.getFrameIndexTables(animations[animindex])[actindex][frameindex]][partindex]
				+ AnimationData.getFrameOriginX(animations[animindex])[AnimationData
						.getFrameIndexTables(animations[animindex])[actindex][frameindex]]
				- (AnimationData.getPartWidths(animations[animindex])[AnimationData
						.getFrameIndexTables(animations[animindex])[actindex][frameindex]][partindex] >> 1);
	}

	/**
	 * Same computation as getPartX on the vertical axis, using heights.
	 */
	public final int getPartY(final int animindex, final int actindex,
			final int frameindex, final int partindex) {
		return AnimationData.getPartYs(animations[animindex])[AnimationData
				.getFrameIndexTables(animations[animindex])[actindex][frameindex]][partindex]
				+ AnimationData.getFrameOriginY(animations[animindex])[AnimationData
						.getFrameIndexTables(animations[animindex])[actindex][frameindex]]
				- (AnimationData.getPartHeights(animations[animindex])[AnimationData
						.getFrameIndexTables(animations[animindex])[actindex][frameindex]][partindex] >> 1);
	}

	public final short getPartWidth(final int animindex, final int actindex,
			final int frameindex, final int partindex) {
		return AnimationData.getPartWidths(animations[animindex])[AnimationData
				.getFrameIndexTables(animations[animindex])[actindex][frameindex]][partindex];
	}

	public final short getPartHeight(final int animindex, final int actindex,
			final int frameindex, final int partindex) {
		return AnimationData.getPartHeights(animations[animindex])[AnimationData
				.getFrameIndexTables(animations[animindex])[actindex][frameindex]][partindex];
	}

	/**
	 * Returns the last step whose start time is not greater than time. Example: times {0,100,250}
	 * and time 120 gives 1, time 300 gives 2, and a time below the first entry gives -1.
	 */
	public final short getFrameAtTime(final int animindex, final int actindex,
			final int time) {
		int i = 0;
		for (i = 0; i < AnimationData
				.getActionFrameCounts(animations[animindex])[actindex]; ++i) {
			if (time < AnimationData.getFrameTimes(animations[animindex])[actindex][i]) {
				return (short) (i - 1);
			}
		}
		return (short) (i - 1);
	}

	/**
	 * Returns the part's position within the frame, or -1. The zero-count check must come first
	 * because such frames have null part rows.
	 */
	public final int indexOfPart(final int animindex,
			final int actindex, final int frameindex, final int partId) {
		if (AnimationData.getPartCounts(animations[animindex])[AnimationData
				.getFrameIndexTables(animations[animindex])[actindex][frameindex]] == 0) {
			return -1;
		}
		int i = 0;
		do {
			if (partId == AnimationData.getPartIds(animations[animindex])[AnimationData
					.getFrameIndexTables(animations[animindex])[actindex][frameindex]][i]) {
				return i;
			}
			++i;
		} while (i != AnimationData
				.getPartCounts(animations[animindex])[AnimationData
						.getFrameIndexTables(animations[animindex])[actindex][frameindex]]);
		return -1;
	}

	/**
	 * Each sprite of the frame resolves to a clip, the clip to an image file id, and that id to
	 * ImageBank.images; it is drawn at x,y plus the frame origin plus the sprite offset.
	 */
	public final void drawAction(final Graphics graphics, final int x,
			final int y, final int animindex, final int actindex,
			int frameindex) {
		if (frameindex >= AnimationData
				.getActionFrameCounts(animations[animindex])[actindex]) {
			System.out.println("Action Frame Overflow:");
			System.out.println(new StringBuffer("type: ").append(
					GameData.spriteNames[indexOfType(resourceTypes[animindex])])
					.toString());
			System.out.println(new StringBuffer("action: ").append(
					AnimationData.getActionIds(animations[animindex])[actindex])
					.toString());
			System.out.println(new StringBuffer("frame state: ").append(
					frameindex + 1).append("/").append(
					AnimationData
							.getActionFrameCounts(animations[animindex])[actindex])
					.toString());
			// An out-of-range step is logged and replaced by step 0 instead of failing.
			frameindex = 0;
		}
		frameIndex = AnimationData.getFrameIndexTables(animations[animindex])[actindex][frameindex];
		spriteTotal = AnimationData.getFrameSpriteCounts(animations[animindex])[frameIndex];
		for (int i = 0; i < spriteTotal; ++i) {
			clipIndex = AnimationData.getSpriteImages(animations[animindex])[frameIndex][i];
			if (clipIndex < 0) {
				clipIndex += 256;
			}
			imageIndex = AnimationData.getImageIds(animations[animindex])[AnimationData
					.getImageTable(animations[animindex])[clipIndex]];
			drawX = x
					+ AnimationData.getFrameOriginX(animations[animindex])[frameIndex]
					+ AnimationData.getSpriteXs(animations[animindex])[frameIndex][i];
			drawY = y
					+ AnimationData.getFrameOriginY(animations[animindex])[frameIndex]
					+ AnimationData.getSpriteYs(animations[animindex])[frameIndex][i];
			int type = 0;
			// The high nibble gives 2 (Sprite.TRANS_MIRROR), the low nibble gives 1
			// (TRANS_MIRROR_ROT180), and both give 3 (TRANS_ROT180).
			if ((AnimationData.getSpriteFlags(animations[animindex])[frameIndex][i] & 0xf0) != 0) {
				type = 2;
			}
			if ((AnimationData.getSpriteFlags(animations[animindex])[frameIndex][i] & 0xf) != 0) {
				type |= 1;
			}
			// Sprites whose image is not in ImageBank.images are skipped. The clip is set to each
			// drawn sprite's box and stays that way after return, so callers must reset it.
			if (ImageBank.images[imageIndex] != null) {
				graphics
						.setClip(
								drawX,
								drawY,
								AnimationData.getWidths(animations[animindex])[clipIndex],
								AnimationData.getHeights(animations[animindex])[clipIndex]);
				// 0x14 is TOP|LEFT, so drawX,drawY is the top-left corner of the drawn region.
				graphics.drawRegion(ImageBank.images[imageIndex],
						AnimationData.getSrcXs(animations[animindex])[clipIndex],
						AnimationData.getSrcYs(animations[animindex])[clipIndex],
						AnimationData.getWidths(animations[animindex])[clipIndex],
						AnimationData.getHeights(animations[animindex])[clipIndex],
						type, drawX, drawY, 0x14);
			}
		}
	}

	public static void setClipRect(final int x, final int y, final int w,
			final int h) {
		clipRect[0] = x;
		clipRect[1] = y;
		clipRect[2] = w;
		clipRect[3] = h;
	}

	/**
	 * Intersects the given rectangle with the shared clipRect.
	 */
	public static void applyClipRect(final Graphics graphics, final int x,
			final int y, final int w, final int h) {
		clipToIntersection(graphics, x, y, w, h, clipRect[0], clipRect[1],
				clipRect[2], clipRect[3]);
	}

	public static void clipToIntersection(final Graphics g, int x, int y,
			int w, int h, int cx, int cy, int cw, int ch) {
		// Overlap test per axis: twice the distance between the centres must be less than the sum
		// of the sizes, so touching edges count as no overlap. Example: x=0,w=100 and cx=50,cw=100
		// gives 100 < 200, then ar[0]=50 and ar[2]=100-50=50.
		if (Math.abs(2 * (x - cx) + w - cw) < w + cw
				&& Math.abs(2 * (y - cy) + h - ch) < h + ch) {
			final int[] ar = new int[4];

			// 计算两个矩形的交集
			ar[0] = (x < cx) ? cx : x;
			ar[2] = (x < cx) ? ((x + w < cx + cw) ? ((x + w) - cx)
					: (cw)) : ((x + w < cx + cw) ? (w)
					: (cx + cw - x));
			ar[1] = (y < cy) ? cy : y;
			ar[3] = (y < cy) ? ((y + h < cy + ch) ? ((y + h) - cy)
					: (ch)) : ((y + h < cy + ch) ? (h)
					: (cy + ch - y));

			g.setClip(ar[0], ar[1], ar[2], ar[3]);
		} else {
			// Without overlap the clip becomes empty, so nothing is drawn.
			g.setClip(0, 0, 0, 0);
		}
	}

	/**
	 * These static bridges give AnimationData access to the stream and string reader while it
	 * loads.
	 */
	public static DataInputStream getInputStream(final AnimationLoader loader) {
		return loader.input;
	}

	public static String readStringFrom(final AnimationLoader loader,
			final int size) throws Exception {
		return loader.readString(size);
	}
}
