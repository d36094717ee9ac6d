package welroren.secsignersigg;

import java.util.HashMap;

/**
 * A bounded map. The map enforces bounds
 * (i.e., size in elements, and maximum key length) and throws an
 * <code>IllegalArgumentException</code> on a bound violation.<br>
 */
class BoundedMap extends HashMap
{
    /**
     * The maximal length in characters for each string key of this map.
     */
    private int maxKeyLength = -1 ;

    /** The maximal number of entries. */
    private int maxSize=-1;

    public BoundedMap()
    {
        this( -1, -1 ) ;
    }

    /**
     * Constructs a map with the specified initial capacity and map bounds.
     * The initial capacity is also the maximal size.
     */
    public BoundedMap( int initialCapacity, int maxKeyLength )
    {
        super (initialCapacity > 0 ? initialCapacity : 16 ) ;

        this.maxSize = initialCapacity ;
        this.maxKeyLength = maxKeyLength ;
    }

    /**
     * Inserts a pair of key and value into the map if the map's bounds
     * are not exeeded.
     */
    @Override
    public Object put( Object key, Object value )
    {
        if ( maxKeyLength > 0 )
        {
            if ( key instanceof String )
            {
                String realKey = (String) key ;
                if ( realKey.length() > maxKeyLength )
                {
                    throw new IllegalArgumentException(
                            "The string key exceeds a maximal length of "
                            + maxKeyLength + " with an actual length of "
                            + realKey.length() + " characters.");
                }
            }
            else
                throw new IllegalArgumentException(
                        "the key must be an instance of java.lang.String");
        }

        if ( maxSize > 0 )
        {
            if ( maxSize <= size() && !containsKey( key ) )
            {
                throw new IllegalArgumentException(
                        "The size of hashmap exceeds the definied maximal"
                        + " allowed size of " + maxSize + ".");
            }
        }
        return super.put( key, value ) ;
    }
}
