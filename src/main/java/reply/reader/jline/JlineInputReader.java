package reply.reader.jline;

import clojure.lang.Associative;
import clojure.lang.IFn;
import clojure.lang.Numbers;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.Reader;
import java.nio.CharBuffer;

/** Reader whose methods delegate to functions in the reply.reader.jline.JlineInputReader namespace, falling back to Reader's own when none is bound. */
public class JlineInputReader extends Reader
{
    /**
     * Each Var is interned by name at class load, so a method goes live when the namespace defines
     * its function, without changing this class. The names of the overload-specific Vars carry the
     * parameter types.
     */
    private static final Var initVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-init");
    private static final Var markSupportedVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-markSupported");
    private static final Var readyVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-ready");
    private static final Var toStringVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-toString");
    private static final Var markVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-mark");
    private static final Var resetVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-reset");
    private static final Var readVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-read");
    private static final Var closeVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-close");
    private static final Var hashCodeVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-hashCode");
    private static final Var cloneVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-clone");
    private static final Var skipVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-skip");
    private static final Var equalsVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-equals");
    private static final Var readCharsVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-read-char<>");
    private static final Var readCharsRangeVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-read-char<>-int-int");
    private static final Var readBufferVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-read-CharBuffer");
    private static final Var readCharVar =
        Var.internPrivate("reply.reader.jline.JlineInputReader", "-read-void");
    public final Object state;
    static
    {
        // This runs once, at class initialization, before any instance exists. It loads the
        // namespace that defines the functions, so the Vars interned above can be bound.
        RT.var("clojure.core", "load").invoke("/reply/reader/jline/JlineInputReader");
    }
    public JlineInputReader(Associative fields)
    {
        //an unbound var counts as not defined
        Object f = initVar.isBound() ? initVar.get() : null;
        // Construction fails outright rather than falling back, because without the init function
        // there is no state to store.
        if(f == null)
            throw new UnsupportedOperationException("reply.reader.jline.JlineInputReader/-init not defined");
        IFn init = (IFn)f;
        // The init function must return an indexable value. Element 0 is the superclass
        // constructor arguments and element 1 becomes state.
        Object r = init.invoke(fields);
        //(init x) => [superArgs state]
        RT.nth(r, 0);
        // state is set once per instance and exposed as is. The Clojure functions each receive
        // this and read their data through it.
        state = RT.nth(r, 1);
    }
    public String toString()
    {
        //an unbound var counts as not defined
        Object f = toStringVar.isBound() ? toStringVar.get() : null;
        if(f == null)
            return super.toString();
        IFn fn = (IFn)f;
        // The function's result is cast to String, so returning any other type throws
        // ClassCastException.
        return (String) fn.invoke(this);
    }
    public boolean ready()
    {
        try
        {
            //an unbound var counts as not defined
            Object f = readyVar.isBound() ? readyVar.get() : null;
            if(f == null)
                return super.ready();
            IFn fn = (IFn)f;
            return ((Boolean) fn.invoke(this)).booleanValue();
        }
        catch(Throwable t)
        {
            // Reader methods declare IOException, but this override does not. sneakyThrow rethrows
            // checked exceptions from the function unchanged without wrapping them.
            throw Util.sneakyThrow(t);
        }
    }
    public int read(char []cbuf)
    {
        try
        {
            //an unbound var counts as not defined
            // The type-specific function is tried before the generic -read function. With only
            // -read defined, this overload and the other read overloads all call it with different
            // argument counts, so it must accept each arity.
            Object f = readCharsVar.isBound() ? readCharsVar.get() : null;
            if(f != null)
            {
                IFn fn = (IFn)f;
                // A null result, or one that is not a Number, throws. The function must return a
                // count, or -1 at end of stream, as Reader requires.
                return ((Number) fn.invoke(this, cbuf)).intValue();
            }
            f = readVar.isBound() ? readVar.get() : null;
            if(f != null)
            {
                IFn fn = (IFn)f;
                return ((Number) fn.invoke(this, cbuf)).intValue();
            }
            return super.read(cbuf);
        }
        catch(Throwable t)
        {
            throw Util.sneakyThrow(t);
        }
    }
    public int read(char []cbuf, int off, int len)
    {
        try
        {
            //an unbound var counts as not defined
            Object f = readCharsRangeVar.isBound() ? readCharsRangeVar.get() : null;
            // The same precedence applies to this overload: -read-char<>-int-int first, then
            // -read. Reader's own is abstract, so with neither defined this throws.
            if(f == null)
            {
                f = readVar.isBound() ? readVar.get() : null;
                if(f == null)
                    throw new UnsupportedOperationException("reply.reader.jline.JlineInputReader/-read not defined");
            }
            IFn fn = (IFn)f;
            // off and len are passed boxed, so the function receives integer values.
            return ((Number) fn.invoke(this, cbuf, off, len)).intValue();
        }
        catch(Throwable t)
        {
            throw Util.sneakyThrow(t);
        }
    }
    public void reset()
    {
        try
        {
            //an unbound var counts as not defined
            Object f = resetVar.isBound() ? resetVar.get() : null;
            if(f != null)
            {
                IFn fn = (IFn)f;
                fn.invoke(this);
            }
            else
                super.reset();
        }
        catch(Throwable t)
        {
            throw Util.sneakyThrow(t);
        }
    }
    public void mark(int readAheadLimit)
    {
        try
        {
            //an unbound var counts as not defined
            Object f = markVar.isBound() ? markVar.get() : null;
            if(f != null)
            {
                IFn fn = (IFn)f;
                // readAheadLimit is passed boxed. When the function is absent, Reader's own mark
                // throws IOException.
                fn.invoke(this, readAheadLimit);
            }
            else
                super.mark(readAheadLimit);
        }
        catch(Throwable t)
        {
            throw Util.sneakyThrow(t);
        }
    }
    public int read(CharBuffer target)
    {
        try
        {
            //an unbound var counts as not defined
            Object f = readBufferVar.isBound() ? readBufferVar.get() : null;
            if(f != null)
            {
                IFn fn = (IFn)f;
                return ((Number) fn.invoke(this, target)).intValue();
            }
            f = readVar.isBound() ? readVar.get() : null;
            if(f != null)
            {
                IFn fn = (IFn)f;
                return ((Number) fn.invoke(this, target)).intValue();
            }
            return super.read(target);
        }
        catch(Throwable t)
        {
            throw Util.sneakyThrow(t);
        }
    }
    public void close()
    {
        try
        {
            //an unbound var counts as not defined
            Object f = closeVar.isBound() ? closeVar.get() : null;
            if(f != null)
            {
                IFn fn = (IFn)f;
                fn.invoke(this);
            }
            else
                throw new UnsupportedOperationException("reply.reader.jline.JlineInputReader/-close not defined");
        }
        catch(Throwable t)
        {
            throw Util.sneakyThrow(t);
        }
    }
    public int read()
    {
        try
        {
            //an unbound var counts as not defined
            // -read-void handles the single-character read. A plain -read function must also
            // accept just the reader for this path.
            Object f = readCharVar.isBound() ? readCharVar.get() : null;
            if(f != null)
            {
                IFn fn = (IFn)f;
                // The result is taken as an int, either the char code in 0 to 65535 or -1 at end
                // of stream.
                return ((Number) fn.invoke(this)).intValue();
            }
            f = readVar.isBound() ? readVar.get() : null;
            if(f != null)
            {
                IFn fn = (IFn)f;
                return ((Number) fn.invoke(this)).intValue();
            }
            return super.read();
        }
        catch(Throwable t)
        {
            throw Util.sneakyThrow(t);
        }
    }
    public int hashCode()
    {
        //an unbound var counts as not defined
        Object f = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        if(f == null)
            return super.hashCode();
        IFn fn = (IFn)f;
        // The Number result is narrowed to an int, so a long hash keeps only its low 32 bits.
        return ((Number) fn.invoke(this)).intValue();
    }
    public boolean equals(Object obj)
    {
        //an unbound var counts as not defined
        Object f = equalsVar.isBound() ? equalsVar.get() : null;
        if(f == null)
            return super.equals(obj);
        IFn fn = (IFn)f;
        // Keep this consistent with -hashCode. Defining only one of the two breaks the
        // equals/hashCode contract for hashed collections.
        return ((Boolean) fn.invoke(this, obj)).booleanValue();
    }
    public long skip(long n)
    {
        try
        {
            //an unbound var counts as not defined
            Object f = skipVar.isBound() ? skipVar.get() : null;
            if(f == null)
                return super.skip(n);
            IFn fn = (IFn)f;
            // n is boxed with Numbers.num, which keeps it as a long, and the result is narrowed
            // back to long.
            return ((Number) fn.invoke(this, Numbers.num(n))).longValue();
        }
        catch(Throwable t)
        {
            throw Util.sneakyThrow(t);
        }
    }
    public boolean markSupported()
    {
        //an unbound var counts as not defined
        Object f = markSupportedVar.isBound() ? markSupportedVar.get() : null;
        if(f == null)
            return super.markSupported();
        IFn fn = (IFn)f;
        return ((Boolean) fn.invoke(this)).booleanValue();
    }
    public Object clone()
    {
        try
        {
            //an unbound var counts as not defined
            Object f = cloneVar.isBound() ? cloneVar.get() : null;
            if(f == null)
                return super.clone();
            IFn fn = (IFn)f;
            return fn.invoke(this);
        }
        catch(Throwable t)
        {
            throw Util.sneakyThrow(t);
        }
    }
}
