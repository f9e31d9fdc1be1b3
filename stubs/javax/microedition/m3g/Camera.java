// Stand-in for JSR 184 (M3G) Camera: kept for the real class hierarchy only.
package javax.microedition.m3g;

public class Camera extends Node
{
}
