/*
 * Routes each method called on a dynamic proxy to this handler's own ORM instance, passing the
 * same arguments.
 */
package kd.mmc.mrp.integrate.stats;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import kd.bos.orm.ORM;

public class MRPORMProxy implements InvocationHandler {

    private ORM orm = ORM.create();

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        return method.invoke(orm, args);
    }
}
