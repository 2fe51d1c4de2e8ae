package solnotra.zpe.types;

import solnotra.zpe.interfaces.ZPEType;

import java.util.ArrayList;

/**
 * A list value.
 */
public class ZPEList extends ArrayList<ZPEType> implements ZPEType
{

}
