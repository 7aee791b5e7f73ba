/*
 * Boot record whose public fields hold a database identity, a version counter and a UUID meta
 * index; write stores nothing.
 */
package com.db4o;

import com.db4o.ext.Db4oDatabase;
import com.db4o.internal.LocalObjectContainer;

public class PBootRecord extends P1Object implements Internal4 {
    public Db4oDatabase i_db;

    public long i_versionGenerator;

    public MetaIndex i_uuidMetaIndex;

    public PBootRecord() {
    }

    public MetaIndex getUUIDMetaIndex(){
        return i_uuidMetaIndex;
    }
    
    public void write(LocalObjectContainer a_stream) {
    	// do nothing
    }

}
