/**
 * AnimationData 用于解析并保存anj文件中的动画数据
 * 
 */
public final class AnimationData {

	private byte imageFileCount;

	/**
	 * One id per image file, in file order, as returned by ImageBank.register; imageTable entries
	 * index into this array.
	 */
	private int[] imageIds;

	/**
	 * Set only by the constructor from the key the loader passes in.
	 */
	private int typeKey;

	private short imageCount;

	/**
	 * For each clip, the index into imageIds of the image file it is cut from; srcXs, srcYs,
	 * widths and heights give the clip's rectangle inside that image, each read as an unsigned
	 * byte (0 to 255).
	 */
	private byte[] imageTable;

	private short[] srcXs;

	private short[] srcYs;

	private short[] widths;

	private short[] heights;

	private short frameCount;

	/**
	 * Per-frame origin, read as signed bytes (-128 to 127), added by the loader to every sprite
	 * and part offset of that frame.
	 */
	private byte[] frameOriginX;

	private byte[] frameOriginY;

	private byte[] frameSpriteCounts;

	/**
	 * Indexed [frame][sprite]; clip indexes stored as signed bytes, so the loader adds 256 to
	 * negative values (e.g. -56 becomes 200) to reach the full 0..255 range of imageCount.
	 */
	private byte[][] spriteImages;

	private byte[][] spriteXs;

	private byte[][] spriteYs;

	/**
	 * The loader tests the high nibble and the low nibble separately to choose a mirrored or
	 * flipped draw.
	 */
	private byte[][] spriteFlags;

	private byte[] partCounts;

	/**
	 * Rows stay null for frames whose part count is not positive, so readers must check partCounts
	 * before indexing them.
	 */
	private byte[][] partIds;

	private byte[][] partXs;

	private byte[][] partYs;

	private short[][] partWidths;

	private short[][] partHeights;

	private int actionCount;

	private short[] actionIds;

	private short[] actionFrameCounts;

	/**
	 * Indexed [action][step]; getFrameAtTime treats each value as the time at which that step
	 * starts.
	 */
	private short[][] frameTimes;

	/**
	 * Maps each step of an action to an index into the frame arrays, so several actions may point
	 * at the same frame.
	 */
	private short[][] frameIndexTables;

	public final AnimationLoader loader;

	/**
	 * Only stores its arguments; nothing is read from the stream until load is called.
	 */
	private AnimationData(final AnimationLoader loader, final int key) {
		this.loader = loader;
		typeKey = key;
	}

	/**
	 * 读取 anj文件中的animation信息
	 * 
	 * @throws Exception
	 */
	private void readData() throws Exception {
		// Reads the binary layout strictly in order from the loader's current stream, which
		// restore has already moved past the header int: image files, clips, frames with their
		// parts and sprites, then actions. Changing the order or width of any read shifts every
		// later field; multi-byte values are big-endian, as DataInputStream reads them.
		int i;
		int j;
		// 图片文件数目
		imageFileCount = AnimationLoader.getInputStream(loader).readByte();
		imageIds = new int[imageFileCount];
		// 图片资源路径
		for (i = 0; i < imageFileCount; ++i) {
			// Each image name is preceded by a short; the string read is that value minus 3 bytes
			// long, and its name is registered with ImageBank to obtain the id.
			imageIds[i] = ImageBank.register(AnimationLoader.readStringFrom(loader,
					AnimationLoader.getInputStream(loader).readShort() - 3));
		}
		imageCount = (short) AnimationLoader.getInputStream(loader)
				.readUnsignedByte();
		// 图片Image表
		imageTable = new byte[imageCount];
		srcXs = new short[imageCount];
		srcYs = new short[imageCount];
		widths = new short[imageCount];
		heights = new short[imageCount];
		for (i = 0; i < imageCount; ++i) {
			imageTable[i] = AnimationLoader.getInputStream(loader).readByte();
			srcXs[i] = (short) AnimationLoader.getInputStream(loader)
					.readUnsignedByte();
			srcYs[i] = (short) AnimationLoader.getInputStream(loader)
					.readUnsignedByte();
			widths[i] = (short) AnimationLoader.getInputStream(loader)
					.readUnsignedByte();
			heights[i] = (short) AnimationLoader.getInputStream(loader)
					.readUnsignedByte();
		}
		// 读取frame数目：
		frameCount = AnimationLoader.getInputStream(loader).readShort();
		frameOriginX = new byte[frameCount];
		frameOriginY = new byte[frameCount];
		partCounts = new byte[frameCount];
		partIds = new byte[frameCount][];
		partXs = new byte[frameCount][];
		partYs = new byte[frameCount][];
		partWidths = new short[frameCount][];
		partHeights = new short[frameCount][];
		frameSpriteCounts = new byte[frameCount];
		spriteImages = new byte[frameCount][];
		spriteXs = new byte[frameCount][];
		spriteYs = new byte[frameCount][];
		spriteFlags = new byte[frameCount][];
		for (i = 0; i < frameCount; ++i) {
			// Frame X轴,Y轴基点
			frameOriginX[i] = AnimationLoader.getInputStream(loader).readByte();
			frameOriginY[i] = AnimationLoader.getInputStream(loader).readByte();
			// 当前帧的part数
			partCounts[i] = AnimationLoader.getInputStream(loader).readByte();
			// 当前帧的parts
			if (partCounts[i] > 0) {
				// Part arrays are allocated only for a positive count, so a zero count leaves
				// these rows null.
				partIds[i] = new byte[partCounts[i]];
				partXs[i] = new byte[partCounts[i]];
				partYs[i] = new byte[partCounts[i]];
				partWidths[i] = new short[partCounts[i]];
				partHeights[i] = new short[partCounts[i]];
				for (j = 0; j < partCounts[i]; ++j) {
					partIds[i][j] = AnimationLoader.getInputStream(loader)
							.readByte();
					partXs[i][j] = AnimationLoader.getInputStream(loader)
							.readByte();
					partYs[i][j] = AnimationLoader.getInputStream(loader)
							.readByte();
					partWidths[i][j] = (short) AnimationLoader.getInputStream(
							loader).readUnsignedByte();
					partHeights[i][j] = (short) AnimationLoader.getInputStream(
							loader).readUnsignedByte();
				}
			}
			// 当前图片使用到的图片表数目
			frameSpriteCounts[i] = AnimationLoader.getInputStream(loader)
					.readByte();
			// Sprite rows are always allocated, so a frame with zero sprites gets zero-length rows
			// and drawAction's loop does nothing for it.
			spriteImages[i] = new byte[frameSpriteCounts[i]];
			spriteXs[i] = new byte[frameSpriteCounts[i]];
			spriteYs[i] = new byte[frameSpriteCounts[i]];
			spriteFlags[i] = new byte[frameSpriteCounts[i]];
			// 在imageTable中的索引
			for (j = 0; j < frameSpriteCounts[i]; ++j) {
				spriteImages[i][j] = AnimationLoader.getInputStream(loader)
						.readByte();
				spriteXs[i][j] = AnimationLoader.getInputStream(loader)
						.readByte();
				spriteYs[i][j] = AnimationLoader.getInputStream(loader)
						.readByte();
				spriteFlags[i][j] = AnimationLoader.getInputStream(loader)
						.readByte();
			}
		}
		// The action count is a single signed byte, while each action's step count is a short.
		actionCount = AnimationLoader.getInputStream(loader).readByte();
		actionIds = new short[actionCount];
		actionFrameCounts = new short[actionCount];
		frameTimes = new short[actionCount][];
		frameIndexTables = new short[actionCount][];
		for (i = 0; i < actionCount; ++i) {
			actionIds[i] = AnimationLoader.getInputStream(loader)
					.readShort();
			actionFrameCounts[i] = AnimationLoader.getInputStream(
					loader).readShort();
			frameTimes[i] = new short[actionFrameCounts[i]];
			frameIndexTables[i] = new short[actionFrameCounts[i]];
			for (j = 0; j < actionFrameCounts[i]; ++j) {
				frameTimes[i][j] = AnimationLoader.getInputStream(
						loader).readShort();
				frameIndexTables[i][j] = AnimationLoader.getInputStream(
						loader).readShort();
			}
		}
	}

	/**
	 * These static getters return the stored arrays themselves, not copies, so a caller writing
	 * into them changes this animation's data.
	 */
	public static byte getImageFileCount(final AnimationData db) {
		return db.imageFileCount;
	}

	public static int[] getImageIds(final AnimationData db) {
		return db.imageIds;
	}

	/**
	 * Delegates to the private constructor with the loader and key; used by restore for each
	 * animation it must read.
	 */
	public AnimationData(final AnimationLoader loader, final int typeKey,
			final AnimationData marker) {
		this(loader, typeKey);
	}

	/**
	 * Must run while the loader's input is open and positioned after the header; stream exceptions
	 * propagate to the caller, and restore swallows them.
	 */
	public static void load(final AnimationData db) throws Exception {
		db.readData();
	}

	public static short[] getActionIds(final AnimationData db) {
		return db.actionIds;
	}

	public static int getActionCount(final AnimationData db) {
		return db.actionCount;
	}

	public static short[] getActionFrameCounts(final AnimationData db) {
		return db.actionFrameCounts;
	}

	public static byte[] getPartCounts(final AnimationData db) {
		return db.partCounts;
	}

	public static short[][] getFrameIndexTables(final AnimationData db) {
		return db.frameIndexTables;
	}

	public static byte[][] getPartIds(final AnimationData db) {
		return db.partIds;
	}

	public static byte[][] getPartXs(final AnimationData db) {
		return db.partXs;
	}

	public static byte[] getFrameOriginX(final AnimationData db) {
		return db.frameOriginX;
	}

	public static short[][] getPartWidths(final AnimationData db) {
		return db.partWidths;
	}

	public static byte[][] getPartYs(final AnimationData db) {
		return db.partYs;
	}

	public static short[][] getPartHeights(final AnimationData db) {
		return db.partHeights;
	}

	public static short[][] getFrameTimes(final AnimationData db) {
		return db.frameTimes;
	}

	public static byte[] getFrameSpriteCounts(final AnimationData db) {
		return db.frameSpriteCounts;
	}

	public static byte[][] getSpriteImages(final AnimationData db) {
		return db.spriteImages;
	}

	public static byte[] getImageTable(final AnimationData db) {
		return db.imageTable;
	}

	public static byte[][] getSpriteXs(final AnimationData db) {
		return db.spriteXs;
	}

	public static byte[] getFrameOriginY(final AnimationData db) {
		return db.frameOriginY;
	}

	public static byte[][] getSpriteYs(final AnimationData db) {
		return db.spriteYs;
	}

	public static byte[][] getSpriteFlags(final AnimationData db) {
		return db.spriteFlags;
	}

	public static short[] getWidths(final AnimationData db) {
		return db.widths;
	}

	public static short[] getHeights(final AnimationData db) {
		return db.heights;
	}

	public static short[] getSrcXs(final AnimationData db) {
		return db.srcXs;
	}

	public static short[] getSrcYs(final AnimationData db) {
		return db.srcYs;
	}
}
