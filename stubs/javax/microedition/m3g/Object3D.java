// Stand-in for JSR 184 (M3G) Object3D, with only the members the launcher calls; it renders nothing.
package javax.microedition.m3g;

public abstract class Object3D
{
    private int userID;

    public void setUserID(int userID)
    {
        this.userID = userID;
    }

    /** Counts the directly referenced objects and copies them into references when it is not null. */
    public int getReferences(Object3D[] references)
    {
        return 0;
    }

    /** Returns this object or the first referenced one, depth first, with the given user ID. */
    public Object3D find(int userID)
    {
        if (this.userID == userID)
        {
            return this;
        }

        final Object3D[] references = new Object3D[getReferences(null)];
        getReferences(references);
        for (int index = 0; index < references.length; ++index)
        {
            final Object3D found = references[index].find(userID);
            if (found != null)
            {
                return found;
            }
        }

        return null;
    }

    public int animate(int time)
    {
        return 0;
    }
}
