package com.youku.upsplayer.module;

/** Stand-in for the video-info client SDK: the video section of a video-info answer, read from its JSON. */
public class Video {
    public String title;
    public String id;
    public String encodeid;
    public String category_letter_id;
    public Subcategory[] subcategories;
    public String transfer_mode;
    public String[] type;
    public String vrType;
    public String ctype;
    public int category_id;
    public String logo;
    public int audioOnly;
    /** stream types per audio language */
    public java.util.Map<String, java.util.List<String>> streams;
    /** per audio language, stream type, then key: extra values such as size */
    public java.util.Map<String, java.util.Map<String, java.util.Map<String, String>>> stream_ext;
    public static class Subcategory {
        public String id;
    }
    public java.util.List<String> getStreamByLanguage(String language) {
        return streams == null ? null : streams.get(language);
    }
    public void getStreamExtInfoByLanguage(java.util.HashMap<String, String> out, String language, String key) {
        java.util.Map<String, java.util.Map<String, String>> byType = stream_ext == null ? null : stream_ext.get(language);
        if (byType != null) {
            for (java.util.Map.Entry<String, java.util.Map<String, String>> e : byType.entrySet()) {
                if (e.getValue() != null && e.getValue().get(key) != null) {
                    out.put(e.getKey(), e.getValue().get(key));
                }
            }
        }
    }
}
