// Stand-in for JSR 184 (M3G) Group: holds child nodes and reports them as its references.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node
{
    private final Vector children = new Vector();

    public void addChild(Node child)
    {
        children.addElement(child);
    }

    public int getReferences(Object3D[] references)
    {
        if (references != null)
        {
            children.copyInto(references);
        }

        return children.size();
    }
}
