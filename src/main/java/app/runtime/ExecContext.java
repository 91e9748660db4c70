/*
 * Holds the state of one program run: a table of code items indexed by program location, a stack
 * of call frames and a stack of loop frames. A new context either allocates its own item table or
 * shares the table of the context it is given. clear drops the table and both stacks together.
 */
package app.runtime;

import com.velritix.basiccore.Run;

import java.util.Stack;

public class ExecContext {
    public Stack<CallFrame> callStack;
    public Condition current;
    public CodeItem[] items = null;
    public Stack<LoopFrame> loopStack;
    public LoopFrame currentLoop;
    public int size;

    public class CallFrame {
        public int depth;
        public int returnPc;

        private CallFrame() {
        }
    }

    public class LoopFrame {
        public Condition variable;
        public int index;
        public double start;
        public double end;

        private LoopFrame() {
        }
    }

    public ExecContext(ExecContext ctx, int progSize) {
        this.size = progSize;
        try {
            // With no parent context the table gets progSize slots. With a parent, the same array
            // object is shared, so items set through either context are seen by both.
            if (ctx == null) {
                this.items = new CodeItem[progSize];
            } else {
                this.items = ctx.items;
            }
            this.loopStack = new Stack<>();
            this.callStack = new Stack<>();
        } catch (OutOfMemoryError e) {
            Run.reportError(ErrorCode.ERR_OUTOFMEMORY, null);
        }
    }

    public void clear() {
        this.items = null;
        this.loopStack = null;
        this.callStack = null;
    }

    public void setItem(int poc, CodeItem o) {
        // Locations start at 1000, so location 1000 maps to slot 0 and 1000 + size - 1 to the last
        // slot. Anything below 1000 or past the end is ignored without a report.
        int loc = poc - 1000;
        if (poc >= 1000) {
            if (loc < this.size) {
                try {
                    if (this.items != null) {
                        this.items[loc] = o;
                        return;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
        }
    }

    public boolean isLoopStackEmpty() {
        return this.loopStack.size() <= 0;
    }

    public boolean isCallStackEmpty() {
        return this.callStack.size() <= 0;
    }
}
