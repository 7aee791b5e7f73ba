/*
 * Base type that satisfies Db4oTypeImpl with inert behaviour: it has no class index, it ignores
 * the transaction and reference setters, and createDefault is meant to be overridden.
 */
package com.db4o;

import com.db4o.internal.Db4oTypeImpl;
import com.db4o.internal.Exceptions4;
import com.db4o.internal.ObjectReference;
import com.db4o.internal.Transaction;

public class P1Object implements Db4oTypeImpl {

    public P1Object() {
    }

    @Override
    public Object createDefault(Transaction a_trans) {
        // Fails at run time unless a subclass overrides this method.
        throw Exceptions4.virtualException();
    }
    
    @Override
    public boolean hasClassIndex() {
        return false;
    }

	@Override
	public void setTrans(Transaction trans) {
		
	}

	@Override
	public void setObjectReference(ObjectReference yapObject) {
		
	}

}
