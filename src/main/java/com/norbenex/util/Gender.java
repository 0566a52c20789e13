package com.norbenex.util;

/**
 * Gender type enumeration.
 */
public enum Gender {
    MALE   ("male"),
    FEMALE ("female");

    /**
     * Returns a Gender value from enum name, using enum name matching
     * that ignores case.
     *
     * @param name The enum name to match.
     *
     * @return The matching enum value or {@link #MALE} if none.
     */
    public static Gender fromName(String name) {
        for (Gender gender : values()) {
            // This matches against name(), not mKey. The keys are the names in lower case, so
            // "male" and "MALE" both match.
            if (gender.name().equalsIgnoreCase(name)) {
                return gender;
            }
        }
        // Unknown names, including null, fall back to MALE instead of failing.
        return MALE;
    }

    private String mKey;

    Gender(String key) {
        mKey = key;
    }

    /**
     * @return The gender key value.
     */
    public String key() {
        return mKey;
    }

    /**
     * @return The opposite gender to this.
     */
    public Gender opposite() {
        return this == MALE ? FEMALE : MALE;
    }
}
