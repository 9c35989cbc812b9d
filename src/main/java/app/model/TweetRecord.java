/*
 * Read-only model filled from a TypedReader after the base fields; every tweet field, including
 * the follower count and both timestamps, is kept as the raw string under its snake_case key.
 */
package app.model;

import app.db.BaseModel;
import app.db.TypedReader;

public class TweetRecord extends BaseModel {
    public String downloadTs;
    public String createdAt;
    public String text;
    public String idStr;
    public String userScreenName;
    public String userFollowersCount;

    @Override
    protected void readFields(TypedReader reader) {
        super.readFields(reader);
        downloadTs = reader.readString("download_ts");
        createdAt = reader.readString("created_at");
        text = reader.readString("text");
        idStr = reader.readString("id_str");
        userScreenName = reader.readString("user_screen_name");
        userFollowersCount = reader.readString("user_followers_count");
    }
}
