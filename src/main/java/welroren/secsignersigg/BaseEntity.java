/*
 * Abstract serializable, cloneable base for entities with an id, naming strings, bounds, flags and
 * three dimensions. toString uses the first non-null of title, alias and name, and otherwise falls
 * back to the class-derived defaultId plus the id. describe builds a multi-line dump: it matches
 * each name from the subclass's getPropertyNames against the public get methods found by
 * reflection and formats each getter's result through formatValue. clone is the shallow
 * Object.clone, so a copy shares referenced objects such as the children Vector.
 */
package welroren.secsignersigg;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Base class for serializable, cloneable entities.
 * 
 */
abstract class BaseEntity implements Serializable, Cloneable {

  /** Identifier to support serialization */
  private static final long serialVersionUID = 100127L;
  
  protected           BaseEntity      parent = null;
  
  /**
   * Starts with capacity 0 and grows by 2 elements each time it fills.
   */
  protected           Vector          children = new Vector(0, 2);

  protected           Long            id;
  
  protected           String          name;
  
  protected           String          title;
  
  protected           String          alias;
  
  protected           Long            lowerBound = null;  

  protected           Long            upperBound = null;
  
  protected           boolean         enabled = true;
  
  protected           boolean         dirty = false;

  private             long            timestamp = 0L;

  private             int             version = 0;
  
  protected           EntityOwner     owner = null;

  protected           String[]        tags = null;

  /**
   * Defaults used by the no-argument constructor, which gives such an entity 512 for width, height
   * and depth.
   */
  private static int                                 defaultWidth =  512;
  private static int                                 defaultHeight = 512;
  private static int                                 defaultDepth  = 512;
  
  private static Random                              random = new Random();

  protected                                          int width;
  protected                                          int height;
  protected                                          int depth;

  protected                                          boolean cacheable = true;

  

  public
  BaseEntity() {
    this(defaultWidth, defaultHeight, defaultDepth);
  }
  
  
  
  public
  BaseEntity(int width, int height, int depth) {

    this.width = width;
    this.height = height;
    this.depth = depth;
  }
  
  /**
   * Returns human description of this object
   * 
   * @return a String indicating common identification
   * for this model object.
   */
  @Override
  public String
  toString() {

    // Fallback order is title, then alias, then name; only when all three are null is a label
    // built, e.g. class a.b.Item with id 7 gives "ItemId(Id=7)", and with no id "ItemId(Id=null)".
    String s = title();
    if(s == null) {
      s = alias();
      if(s == null) {
        s = name();
        if(s == null) {
          StringBuffer b = new StringBuffer(defaultId());
          b.append("(Id=");
          b.append(id());
          b.append(")");
          s = b.toString();
        }
      }
    }

    return s;
  }



  public String
  describe() {

    StringBuffer buffer = new StringBuffer();
    buffer.append(getClass().getName());
    buffer.append(" ");
    buffer.append("Object-hashcode: "+hashCode());
    buffer.append("\n");
    
    Method[] methods = getClass().getMethods();


    // Getters by lower-case property name
    Hashtable<String, Method> cache = new Hashtable<String, Method>();
    for(int i = 0; i < methods.length; i++) {
      // indexOf("get") == 0 means the name starts with get. The key drops those three letters and
      // lowercases the rest, so getTitle is stored as "title" and getClass as "class". A later
      // method with the same key replaces an earlier one.
      if(methods[i].getName().indexOf("get") == 0) {
        cache.put(methods[i].getName().substring(3).toLowerCase(), methods[i]);
      }
    }
    
    for(int i = 0; i < getPropertyNames().length; i++) {

      String name = getPropertyNames()[i];
      // Lookup ignores case in the property name; a property with no matching getter is left out
      // of the output.
      Method method = cache.get(name.toLowerCase());

      if(method != null) {
        try{
          String value = formatValue(method);
          buffer.append(name+": "+value+"\n");
        } catch (InvocationTargetException ite) {
          // A failing getter adds only the exception's name, with no property name or newline, and
          // the loop goes on with the next property.
          buffer.append("InvocationTargetException");
        } catch (IllegalAccessException iae) {
          buffer.append("IllegalAccessException");
        }
      }
    }
    
    return buffer.toString();

  }

  private final String
  formatValue(Method method) 
  throws InvocationTargetException, IllegalAccessException, 
    IllegalArgumentException {

    String s = null;
    Object value = null;
    Object arg = null;
    
    // Invoked with no arguments, so a getter that needs parameters throws
    // IllegalArgumentException, which describe does not catch and which reaches its caller.
    value = method.invoke(this);
    if(value == null) {
      s = "null";
    } else {
      if(value instanceof Date) {
        s = ((Date)value).toString();
      } else if(value instanceof Boolean) {
        s = ((Boolean)value).booleanValue() ? "true" : "false";
      } else {
        s = value.toString();
      }
    }
    
    return s;
  }

  
  public abstract String[] getPropertyNames();


  /**
   * Returns the generic unique Id of this model object
   *
   * @return Unique Id for this object
   */
  public Long
  id() {

    return id;
  }


  
  public String
  name() {

    return name;
  }


  
  public String
  title() {

    return title;
  }

  
  public String
  alias() {

    return alias;
  }


  /**
   * Returns a String ID for this class: the simple class name
   * appended with the string "Id".
   */
  public String
  defaultId() {

    String name = getClass().getName();
    // lastIndexOf returns -1 for a name without a dot, so substring then starts at 0 and keeps the
    // whole name; welroren.secsignersigg.Foo becomes FooId.
    StringBuffer buffer = new StringBuffer(name.substring(name.lastIndexOf(".")+1));
    buffer.append("Id");
    return buffer.toString();
  }



  public void
  setId(Long id) {

     this.id = id;
  }



  public void
  setTitle(String title) {

     this.title = title;
  }


  
  public void
  setAlias(String alias) {

     this.alias = alias;
  }

  /**
   * Standard cloning.
   */  
  @Override
  public Object
  clone()
    throws CloneNotSupportedException {

    return super.clone();
  }
  
}
