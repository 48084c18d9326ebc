/*
 * Stand-in for the host platform: a logger writing one line a message to standard error; {}
 * placeholders take the arguments in order, and a trailing Throwable is written after them.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void error(Throwable throwable) {
        write("ERROR", String.valueOf(throwable), new Object[0]);
    }

    private void write(String level, String message, Object[] args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
        int from = 0;
        int argIndex = 0;
        int at;
        while ((at = message.indexOf("{}", from)) >= 0 && argIndex < args.length) {
            sb.append(message, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(message.substring(from));
        if (argIndex < args.length && args[args.length - 1] instanceof Throwable) {
            sb.append(" : ").append(args[args.length - 1]);
        }
        System.err.println(sb);
    }
}
