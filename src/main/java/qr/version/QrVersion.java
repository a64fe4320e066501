/*
 * Immutable table of 30 versions. Each entry holds its number, outer width and height, data-region
 * width and height, and an error-correction layout. ErrorCorrectionBlocks puts one or two
 * BlockGroup entries under a single per-block error-correction count, and the QrVersion
 * constructor sums these into codewordCount when the entry is built.
 */
package qr.version;

public final class QrVersion {
    public final int number;
    public final int width;
    public final int height;
    public final int dataWidth;
    public final int dataHeight;
    /**
     * Total of data plus error-correction codewords across every block. It is computed in the
     * constructor, not passed in.
     */
    public final int codewordCount;
    public final ErrorCorrectionBlocks ecBlocks;

    /**
     * A run of count blocks, each carrying dataCodewords data codewords. The error-correction
     * count per block comes from the enclosing ErrorCorrectionBlocks.
     */
    public final static class BlockGroup {
        public final int count;
        public final int dataCodewords;

        public BlockGroup(int count, int dataCodewords) {
            this.count = count;
            this.dataCodewords = dataCodewords;
        }
    }


    /**
     * Every block in every group gets ecCodewordsPerBlock error-correction codewords on top of its
     * data.
     */
    public final static class ErrorCorrectionBlocks {
        public final int ecCodewordsPerBlock;
        public final BlockGroup[] groups;

        /**
         * Single-group layout, used by versions 1 to 23 and 25 to 30 in VERSIONS.
         */
        public ErrorCorrectionBlocks(int ecCodewordsPerBlock, BlockGroup group) {
            this.ecCodewordsPerBlock = ecCodewordsPerBlock;
            this.groups = new BlockGroup[]{group};
        }

        /**
         * Two-group layout whose error-correction count is fixed at 62 instead of passed in. Only
         * version 24 in VERSIONS uses it.
         */
        public ErrorCorrectionBlocks(BlockGroup group1, BlockGroup group2) {
            this.ecCodewordsPerBlock = 62;
            this.groups = new BlockGroup[]{group1, group2};
        }
    }

    /**
     * Dimensions are stored as given and are not checked against each other or against the
     * codeword count.
     */
    public QrVersion(int number, int width, int height, int dataWidth, int dataHeight, ErrorCorrectionBlocks ecBlocks) {
        this.number = number;
        this.width = width;
        this.height = height;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        this.ecBlocks = ecBlocks;
        // Sums (dataCodewords + ecCodewordsPerBlock) * count over the groups. Version 1 gives (3 +
        // 5) * 1 = 8. Version 15 gives (102 + 42) * 2 = 288. Version 24 gives (156 + 62) * 8 +
        // (155 + 62) * 2 = 1744 + 434 = 2178.
        int total = 0;
        int ecCodewords = ecBlocks.ecCodewordsPerBlock;
        BlockGroup[] groups = ecBlocks.groups;
        for (BlockGroup arr : groups) {
            int count = arr.count;
            int dataCodewords = arr.dataCodewords;
            total += (dataCodewords + ecCodewords) * count;
        }
        this.codewordCount = total;
    }


    /**
     * Prints only the version number, for example "24", so the dimensions do not appear in logs.
     */
    @Override
    public final String toString() {
        return String.valueOf(this.number);
    }

    /**
     * Entries run in number order from 1 to 30, so version n sits at index n - 1. Versions 1 to 24
     * are square. Versions 25 to 30 are not; version 25, for instance, is 8 wide and 18 high with
     * a 6 by 16 data region. In every entry, width is a whole multiple of dataWidth + 2 and height
     * a whole multiple of dataHeight + 2; version 10, for example, has 32 = 2 * (14 + 2). Versions
     * 15 to 23 use several blocks in one group.
     */
    public static final QrVersion[] VERSIONS = new QrVersion[]{
            new QrVersion(1,10,10,8,8
                    ,new QrVersion.ErrorCorrectionBlocks(5,
                    new QrVersion.BlockGroup(1,3))),

            new QrVersion(2,12,12,10,10
                    ,new QrVersion.ErrorCorrectionBlocks(7,
                    new QrVersion.BlockGroup(1,5))),

            new QrVersion(3,14,14,12,12
                    ,new QrVersion.ErrorCorrectionBlocks(10,
                    new QrVersion.BlockGroup(1,8))),

            new QrVersion(4,16,16,14,14
                    ,new QrVersion.ErrorCorrectionBlocks(12,
                    new QrVersion.BlockGroup(1,12))),

            new QrVersion(5,18,18,16,16
                    ,new QrVersion.ErrorCorrectionBlocks(14,
                    new QrVersion.BlockGroup(1,18))),

            new QrVersion(6,20,20,18,18
                    ,new QrVersion.ErrorCorrectionBlocks(18,
                    new QrVersion.BlockGroup(1,22))),

            new QrVersion(7,22,22,20,20
                    ,new QrVersion.ErrorCorrectionBlocks(20,
                    new QrVersion.BlockGroup(1,30))),

            new QrVersion(8,24,24,22,22
                    ,new QrVersion.ErrorCorrectionBlocks(24,
                    new QrVersion.BlockGroup(1,36))),

            new QrVersion(9,26,26,24,24
                    ,new QrVersion.ErrorCorrectionBlocks(28,
                    new QrVersion.BlockGroup(1,44))),

            new QrVersion(10,32,32,14,14
                    ,new QrVersion.ErrorCorrectionBlocks(36,
                    new QrVersion.BlockGroup(1,62))),

            new QrVersion(11,36,36,16,16
                    ,new QrVersion.ErrorCorrectionBlocks(42,
                    new QrVersion.BlockGroup(1,86))),

            new QrVersion(12,40,40,18,18
                    ,new QrVersion.ErrorCorrectionBlocks(48,
                    new QrVersion.BlockGroup(1,114))),

            new QrVersion(13,44,44,20,20
                    ,new QrVersion.ErrorCorrectionBlocks(56,
                    new QrVersion.BlockGroup(1,144))),

            new QrVersion(14,48,48,22,22
                    ,new QrVersion.ErrorCorrectionBlocks(68,
                    new QrVersion.BlockGroup(1,174))),

            new QrVersion(15,52,52,24,24
                    ,new QrVersion.ErrorCorrectionBlocks(42,
                    new QrVersion.BlockGroup(2,102))),

            new QrVersion(16,64,64,14,14
                    ,new QrVersion.ErrorCorrectionBlocks(56,
                    new QrVersion.BlockGroup(2,140))),

            new QrVersion(17,72,72,16,16
                    ,new QrVersion.ErrorCorrectionBlocks(36,
                    new QrVersion.BlockGroup(4,92))),

            new QrVersion(18,80,80,18,18
                    ,new QrVersion.ErrorCorrectionBlocks(48,
                    new QrVersion.BlockGroup(4,114))),

            new QrVersion(19,88,88,20,20
                    ,new QrVersion.ErrorCorrectionBlocks(56,
                    new QrVersion.BlockGroup(4,144))),

            new QrVersion(20,96,96,22,22
                    ,new QrVersion.ErrorCorrectionBlocks(68,
                    new QrVersion.BlockGroup(4,174))),

            new QrVersion(21,104,104,24,24
                    ,new QrVersion.ErrorCorrectionBlocks(56,
                    new QrVersion.BlockGroup(6,136))),

            new QrVersion(22,120,120,18,18
                    ,new QrVersion.ErrorCorrectionBlocks(68,
                    new QrVersion.BlockGroup(6,175))),

            new QrVersion(23,132,132,20,20
                    ,new QrVersion.ErrorCorrectionBlocks(62,
                    new QrVersion.BlockGroup(8,163))),

            new QrVersion(24,144,144,22,22
                    ,new QrVersion.ErrorCorrectionBlocks(
                            new QrVersion.BlockGroup(8,156),
                            new QrVersion.BlockGroup(2,155))),

            new QrVersion(25,8,18,6,16
                    ,new QrVersion.ErrorCorrectionBlocks(7,
                    new QrVersion.BlockGroup(1,5))),

            new QrVersion(26,8,32,6,14
                    ,new QrVersion.ErrorCorrectionBlocks(11,
                    new QrVersion.BlockGroup(1,10))),

            new QrVersion(27,12,26,10,24
                    ,new QrVersion.ErrorCorrectionBlocks(14,
                    new QrVersion.BlockGroup(1,16))),

            new QrVersion(28,12,36,10,16
                    ,new QrVersion.ErrorCorrectionBlocks(18,
                    new QrVersion.BlockGroup(1,22))),

            new QrVersion(29,16,36,14,16
                    ,new QrVersion.ErrorCorrectionBlocks(24,
                    new QrVersion.BlockGroup(1,32))),

            new QrVersion(30,16,48,14,22
                    ,new QrVersion.ErrorCorrectionBlocks(28,
                    new QrVersion.BlockGroup(1,49)))
    };
}
