package app.facebook;

/**
 * Growable list of friends backed by an array that starts at ten slots and doubles when an append
 * would overflow it; toArray returns a copy sized to the used count.
 */
public final class FriendList
{
    private int size;
    private Friend[] items;
    
    public FriendList()
    {
        items = new Friend[10];
    }
    
    public final void append(Friend[] list)
    {
        int totalNeeded = list.length;
        int otherAllocated = items.length;

        // Doubles until everything fits: with 8 stored, capacity 10 and 5 appended, 10 < 13, so
        // the capacity becomes 20.
        while (otherAllocated < size + totalNeeded)
            otherAllocated *= 2;
        
        if (otherAllocated != items.length)
        {
            Friend[] temp = new Friend[otherAllocated];
            for (int i = 0; i < size; i++)
                temp[i] = items[i];

            items = temp;
        }

        for (int i = 0; i < list.length; i++)
            items[size+i] = list[i];

        this.size += list.length;
    }

    public final Friend[] toArray()
    {
        Friend[] res = new Friend[size];
        for (int i = 0; i < size; i++)
            res[i] = this.items[i];

        return res;
    }
}
