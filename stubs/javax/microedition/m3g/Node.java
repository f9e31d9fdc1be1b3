// Stand-in for JSR 184 (M3G) Node: kept for the real class hierarchy only.
package javax.microedition.m3g;

public abstract class Node extends Transformable
{
}
