package vavi.games.lodeRunner;

/** Access to the social service */
interface SocialDao {

    /** Put a score. */
    void setScore(long score);
}
