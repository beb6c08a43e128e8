// Stands in for the host server's kernel API (plain in-memory stand-in, not the real server).
package matrix.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Base64;

import matrix.util.MatrixException;

/**
 * Calls programs (JPOs) registered in the store by name, and packs their arguments: an object
 * is serialized and carried as Base64 text in the String[] that programs take.
 */
public class JPO {

    private JPO() {
    }

    /** @return the object serialized into the argument form of programs */
    public static String[] packArgs(Object object) throws MatrixException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return new String[] { Base64.getEncoder().encodeToString(bytes.toByteArray()) };
        } catch (IOException e) {
            throw new MatrixException("Cannot pack the program arguments: " + e.getMessage(), e);
        }
    }

    /** @return the object that packArgs put into the arguments */
    public static Object unpackArgs(String[] args) throws MatrixException {
        if (args == null || args.length == 0 || args[0] == null) {
            throw new MatrixException("No packed program arguments to unpack");
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(args[0])));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IllegalArgumentException e) {
            throw new MatrixException("The program arguments are not packed arguments: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MatrixException("Cannot unpack the program arguments: " + e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new MatrixException("Cannot unpack the program arguments: " + e.getMessage(), e);
        }
    }

    /** Calls the method of a program. @return the int the method returned (0 for other results) */
    public static int invoke(Context context, String program, String[] initArgs, String method, String[] args)
            throws MatrixException {
        Object result = call(context, program, initArgs, method, args);
        return result instanceof Integer ? ((Integer) result).intValue() : 0;
    }

    /** Calls the method of a program. @return what it returned, which must be of the given class */
    public static Object invoke(Context context, String program, String[] initArgs, String method, String[] args,
            Class<?> resultClass) throws MatrixException {
        Object result = call(context, program, initArgs, method, args);
        if (result != null && resultClass != null && !resultClass.isInstance(result)) {
            throw new MatrixException("Program '" + program + "' method '" + method + "' returned a "
                    + result.getClass().getName() + ", not a " + resultClass.getName());
        }
        return result;
    }

    private static Object call(Context context, String program, String[] initArgs, String method, String[] args)
            throws MatrixException {
        // Unlike the host server, which runs programs stored in its database, this stub looks the
        // program up as a Java class in the in-memory HostStore and calls it by reflection, so a
        // program the store lacks fails here with a MatrixException.
        Class<?> programClass = HostStore.get().program(program);
        if (programClass == null) {
            throw new MatrixException("No JPO program '" + program + "' found");
        }
        String[] init = initArgs == null ? new String[0] : initArgs;
        String[] margs = args == null ? new String[0] : args;
        try {
            Method m = programClass.getMethod(method, Context.class, String[].class);
            Object instance = null;
            if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                instance = newInstance(programClass, context, init);
            }
            return m.invoke(instance, context, margs);
        } catch (NoSuchMethodException e) {
            throw new MatrixException("Program '" + program + "' has no method '" + method + "(Context, String[])'");
        } catch (IllegalAccessException e) {
            throw new MatrixException("Program '" + program + "' method '" + method + "' cannot be called: " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw failure(program, method, e.getCause());
        }
    }

    private static Object newInstance(Class<?> programClass, Context context, String[] initArgs) throws MatrixException {
        try {
            try {
                Constructor<?> c = programClass.getConstructor(Context.class, String[].class);
                return c.newInstance(context, initArgs);
            } catch (NoSuchMethodException e) {
                return programClass.getConstructor().newInstance();
            }
        } catch (NoSuchMethodException e) {
            throw new MatrixException("Program class " + programClass.getName() + " has no (Context, String[]) or no-argument constructor");
        } catch (InstantiationException e) {
            throw new MatrixException("Program class " + programClass.getName() + " cannot be instantiated", e);
        } catch (IllegalAccessException e) {
            throw new MatrixException("Program class " + programClass.getName() + " cannot be instantiated", e);
        } catch (InvocationTargetException e) {
            throw failure(programClass.getName(), "<init>", e.getCause());
        }
    }

    private static MatrixException failure(String program, String method, Throwable cause) {
        if (cause instanceof MatrixException) {
            return (MatrixException) cause;
        }
        String message = cause == null ? "" : cause.getMessage() == null ? cause.toString() : cause.getMessage();
        return new MatrixException("Program '" + program + "' method '" + method + "' failed: " + message, cause);
    }
}
