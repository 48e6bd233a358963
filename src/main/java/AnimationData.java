/**
 * AnimationData 用于解析并保存anj文件中的动画数据
 * 
 */
public final class AnimationData {

	private byte version;

	private int[] imageIds;

	private int typeKey;

	private short imageCount;

	private byte[] imageTable;

	private short[] srcXs;

	private short[] srcYs;

	private short[] widths;

	private short[] heights;

	private short actionCount;

	private byte[] frameOriginX;

	private byte[] frameOriginY;

	private byte[] frameSpriteCounts;

	private byte[][] spriteImages;

	private byte[][] spriteXs;

	private byte[][] spriteYs;

	private byte[][] spriteFlags;

	private byte[] partCounts;

	private byte[][] partXs;

	private byte[][] partYs;

	private byte[][] partFlags;

	private short[][] partSrcXs;

	private short[][] partSrcYs;

	private int actionEntryCount;

	private short[] actionIds;

	private short[] actionFrameCounts;

	private short[][] frameTimes;

	private short[][] frameIndexTables;

	public final AnimationLoader loader;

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
		int i;
		int j;
		// 图片文件数目
		version = (byte) AnimationLoader.getInputStream(loader).readByte();
		imageIds = new int[version];
		// 图片资源路径
		for (i = 0; i < version; ++i) {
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
		actionCount = AnimationLoader.getInputStream(loader).readShort();
		frameOriginX = new byte[actionCount];
		frameOriginY = new byte[actionCount];
		partCounts = new byte[actionCount];
		partXs = new byte[actionCount][];
		partYs = new byte[actionCount][];
		partFlags = new byte[actionCount][];
		partSrcXs = new short[actionCount][];
		partSrcYs = new short[actionCount][];
		frameSpriteCounts = new byte[actionCount];
		spriteImages = new byte[actionCount][];
		spriteXs = new byte[actionCount][];
		spriteYs = new byte[actionCount][];
		spriteFlags = new byte[actionCount][];
		for (i = 0; i < actionCount; ++i) {
			// Frame X轴,Y轴基点
			frameOriginX[i] = AnimationLoader.getInputStream(loader).readByte();
			frameOriginY[i] = AnimationLoader.getInputStream(loader).readByte();
			// 当前帧的part数
			partCounts[i] = AnimationLoader.getInputStream(loader).readByte();
			// 当前帧的parts
			if (partCounts[i] > 0) {
				partXs[i] = new byte[partCounts[i]];
				partYs[i] = new byte[partCounts[i]];
				partFlags[i] = new byte[partCounts[i]];
				partSrcXs[i] = new short[partCounts[i]];
				partSrcYs[i] = new short[partCounts[i]];
				for (j = 0; j < partCounts[i]; ++j) {
					partXs[i][j] = AnimationLoader.getInputStream(loader)
							.readByte();
					partYs[i][j] = AnimationLoader.getInputStream(loader)
							.readByte();
					partFlags[i][j] = AnimationLoader.getInputStream(loader)
							.readByte();
					partSrcXs[i][j] = (short) AnimationLoader.getInputStream(
							loader).readUnsignedByte();
					partSrcYs[i][j] = (short) AnimationLoader.getInputStream(
							loader).readUnsignedByte();
				}
			}
			// 当前图片使用到的图片表数目
			frameSpriteCounts[i] = AnimationLoader.getInputStream(loader)
					.readByte();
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
		actionEntryCount = AnimationLoader.getInputStream(loader).readByte();
		actionIds = new short[actionEntryCount];
		actionFrameCounts = new short[actionEntryCount];
		frameTimes = new short[actionEntryCount][];
		frameIndexTables = new short[actionEntryCount][];
		for (i = 0; i < actionEntryCount; ++i) {
			actionIds[i] = (short) AnimationLoader.getInputStream(loader)
					.readShort();
			actionFrameCounts[i] = (short) AnimationLoader.getInputStream(
					loader).readShort();
			frameTimes[i] = new short[actionFrameCounts[i]];
			frameIndexTables[i] = new short[actionFrameCounts[i]];
			for (j = 0; j < actionFrameCounts[i]; ++j) {
				frameTimes[i][j] = (short) AnimationLoader.getInputStream(
						loader).readShort();
				frameIndexTables[i][j] = (short) AnimationLoader.getInputStream(
						loader).readShort();
			}
		}
	}

	public static byte getVersion(final AnimationData db) {
		return db.version;
	}

	public static int[] getImageIds(final AnimationData db) {
		return db.imageIds;
	}

	public AnimationData(final AnimationLoader loader, final int typeKey,
			final AnimationData marker) {
		this(loader, typeKey);
	}

	public static void load(final AnimationData db) throws Exception {
		db.readData();
	}

	public static short[] getActionIds(final AnimationData db) {
		return db.actionIds;
	}

	public static int getActionCount(final AnimationData db) {
		return db.actionEntryCount;
	}

	public static short[] getActionFrameCounts(final AnimationData db) {
		return db.actionFrameCounts;
	}

	public static byte[] getFrameSubCounts(final AnimationData db) {
		return db.partCounts;
	}

	public static short[][] getFrameIndexTables(final AnimationData db) {
		return db.frameIndexTables;
	}

	public static byte[][] getPartXs(final AnimationData db) {
		return db.partXs;
	}

	public static byte[][] getPartYs(final AnimationData db) {
		return db.partYs;
	}

	public static byte[] getFrameOriginX(final AnimationData db) {
		return db.frameOriginX;
	}

	public static short[][] getPartSrcXs(final AnimationData db) {
		return db.partSrcXs;
	}

	public static byte[][] getPartFlags(final AnimationData db) {
		return db.partFlags;
	}

	public static short[][] getPartSrcYs(final AnimationData db) {
		return db.partSrcYs;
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
