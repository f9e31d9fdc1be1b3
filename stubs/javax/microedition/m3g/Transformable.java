// Stand-in for JSR 184 (M3G) Transformable: kept for the real class hierarchy only.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D
{
}
