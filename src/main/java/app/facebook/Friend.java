package app.facebook;

/**
 * A user of a social network: a friend, or the player of a leaderboard row.
 */
public final class Friend
{
    private String networkId;
    private String userName;
    private int networkIdType;

    /** networkIdType is 1 for a Facebook friend, 0 for a leaderboard row. */
    public Friend(String networkId, String userName, int networkIdType)
    {
        this.networkId = networkId;
        this.userName = userName;
        this.networkIdType = networkIdType;
    }

    public final String getNetworkId() {
        return this.networkId;
    }

    public final String getUserName() {
        return this.userName;
    }

    /** The user name, as getUserName. */
    public final String getName() {
        return this.userName;
    }

    public final int getNetworkIdType() {
        return this.networkIdType;
    }
}
