/*
 * Defines the contract between EmotionView and whoever owns it, and holds the wheel data. The view
 * asks canAddEmotion before selecting a tag, reports each add or delete, and asks toggleTags
 * whether a full selection may be cleared and replaced by the tapped tag. DEFAULT_EMOTIONS_MAP is
 * a LinkedHashMap, so its values come out in insertion order, which runs by ascending angle; the
 * fragment's slider search depends on that order.
 */
package uk.co.norbenex.emotionalawareness;

import java.util.HashMap;
import java.util.LinkedHashMap;

import uk.co.norbenex.R;

public interface EmotionListener {
    Emotion[] getEmotions();
    boolean canAddEmotion();
    void didAddEmotion();
    void didDeleteEmotion();
    boolean toggleTags();

    /**
     * Interface fields are implicitly static and final, so one map instance is shared by every
     * implementer, though its entries stay mutable. Keys must be unique: a repeated put would
     * replace the earlier value in its original position. Neighbouring entries should have rising
     * face numbers, because the fragment fills in the faces numbered between one entry's icon and
     * the next.
     */
    HashMap<String, Emotion> DEFAULT_EMOTIONS_MAP = new LinkedHashMap<String, Emotion>() {{
        // Neutral start entry at 0 degrees with an empty key and no sub-moods, so selecting it
        // shows no tags.
        put("", new Emotion(R.drawable.face1, 0F, "", "#c1c1c1", "#333333", new String[]{}));
        put("surprised", new Emotion(R.drawable.face3, 22.5F, "surprised", "#EBFF66", "#333333", new String[]{"amazed", "surprised", "astonished", "in awe"}));
        put("excited", new Emotion(R.drawable.face5, 33.75F, "excited", "#FFFF50", "#333333", new String[]{"excited", "lively", "enthusiastic"}));
        put("happy", new Emotion(R.drawable.face9, 90F, "happy", "#FFDD00", "#333333", new String[]{"happy", "joyful", "delighted"}));
        put("content", new Emotion(R.drawable.face14, 123.75F, "content", "#FFB640", "#FFFFFF", new String[]{"content", "serene", "satisfied", "peaceful", "relaxed", "calm"}));
        // Shares icon and sub-mood words with the content entry, so moving between them changes
        // only angle and key, and the fragment finds no in-between faces.
        put("relaxed", new Emotion(R.drawable.face14, 146.25F, "relaxed", "#FFB640", "#FFFFFF", new String[]{"content", "serene", "satisfied", "peaceful", "relaxed", "calm"}));
        put("tired", new Emotion(R.drawable.face18, 168.75F, "tired", "#D6BE87", "#FFFFFF", new String[]{"tired", "exhausted", "lethargic", "uninterested", "lazy", "apathetic"}));
        put("sad", new Emotion(R.drawable.face21, 202.5F, "sad", "#70B3FF", "#FFFFFF", new String[]{"sad", "blue", "depressed", "lonely", "discouraged", "hopeless"}));
        put("disgusted", new Emotion(R.drawable.face25, 236.25F, "disgusted", "#78FFCB", "#333333", new String[]{"offended", "repulsed", "disdainful", "contemptuous", "disgusted"}));
        put("contemptuous", new Emotion(R.drawable.face25, 258.75F, "contemptuous", "#78FFCB", "#333333", new String[]{"offended", "repulsed", "disdainful", "contemptuous", "disgusted"}));
        put("angry", new Emotion(R.drawable.face31, 292.5F, "angry", "#FF7082", "#FFFFFF", new String[]{"angry", "hostile", "irritable", "resentful", "furious", "annoyed"}));
        put("fearful", new Emotion(R.drawable.face35, 337.5F, "fearful", "#ED91FF", "#FFFFFF", new String[]{"fearful", "afraid", "anxious", "timid", "jittery", "worried", "apprehensive"}));
    }};
}
