package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

import java.util.LinkedHashMap;

/**
 * A map value, keyed by ZPE values.
 */
public class ZPEMap extends LinkedHashMap<ZPEType, ZPEType> implements ZPEType
{

}
