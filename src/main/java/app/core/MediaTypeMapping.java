package app.core;

public final class MediaTypeMapping {
    // Switch index for each MediaType, by ordinal.
    public static final int[] MEDIA_TYPE_ORDINALS = new int[MediaType.values().length];

    static {
        // Types not listed keep 0, which matches no case; real indices start at 1.
        MEDIA_TYPE_ORDINALS[MediaType.IMAGE.ordinal()] = 1;
        MEDIA_TYPE_ORDINALS[MediaType.VIDEO.ordinal()] = 2;
    }
}
