package solnotra.zpe.interfaces;

/**
 * A value of the ZPE language.
 */
public interface ZPEType
{

}
