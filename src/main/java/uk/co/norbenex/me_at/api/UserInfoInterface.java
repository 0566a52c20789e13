package uk.co.norbenex.me_at.api;

public interface UserInfoInterface {
    /**
     * Gets the info JSON of a 200 reply, or null when the server answers 404 (no info).
     */
    void onInfoFetched(String infoJson);

    void onError();
}
