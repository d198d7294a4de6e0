package telvabex.catdv.shared.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so the mapping can be read by reflection; it applies to fields only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbColumn {
	public String 	name() 			default "";

	public boolean	id() 			default false; // or for NoSQL is the value of this field the id
	
	public boolean	seqNo()			default false; // or for NoSQL is the sequence no maintained by the database
	
	public boolean  foreignKey() 	default false;
	
    public int      n()				default 0; // optional value for embedded/ordered lists
}
