/*
 * Runtime-visible annotation on a class that names its database table and says whether its records
 * keep a sequence number.
 */
package telvabex.catdv.shared.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DbTable {
	public String 	name() 		default "";
	
	public boolean  hasSeqNo()	default true; // do database records maintain a seqno
}
