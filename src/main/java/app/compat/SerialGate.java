package app.compat;

/**
 * Um helper de compatibilidade para operações seriais sem interferência.
 */
public final class SerialGate {

    /**
     * Ação executada pelo portão.
     */
    public interface Callback {
        /**
         * Runs on the thread that calls start() or setListener(), never under the gate's lock.
         */
        void run();
    }

    /**
     * Indica que {@link #start()} já foi chamado.
     */
    public boolean started;

    /**
     * O retorno de chamada atual que contém a ação.
     */
    public Callback listener;

    /**
     * Enquanto {@code true} o retorno de chamada atual {@link Callback#run()} está em execução.
     */
    public boolean busy;

    /**
     * Sets a listener for actions, waiting until the current listener has finished running.
     * If the gate was already started, the new listener is run right away.
     *
     * @param newListener The new listener.
     */
    public final void setListener(Callback newListener) {
        // The wait, the swap and the started check share one lock with start(), so a listener
        // cannot be swapped while start() is running the old one.
        synchronized (this) {
            // aguarda o término de um emissor para que não haja sobreposição
            while (busy) {
                try {
                    // Woken by notifyAll() in start() once the first run has finished.
                    this.wait();
                } catch (InterruptedException ignored) {
                }
            }
            // evitar definir o emissor como o mesmo emissor atual
            if (listener == newListener) {
                return;
            }
            listener = newListener;
            // Before start the listener is only stored; start() will run it. After start it runs
            // outside the lock, without setting busy.
            if (!started) {
                return;
            }
        }
        // executa o emissor novo, se o estado inicial já tiver sido chamado
        newListener.run();
    }

    /**
     * Marca o portão como iniciado e executa o ouvinte atual, uma única vez; chamadas futuras de
     * {@link #setListener(Callback)} executam o novo ouvinte imediatamente.
     */
    public final void start() {
        // The listener is read under the lock but run outside it, so setListener() callers block
        // on busy, not on the lock.
        final Callback current;
        synchronized (this) {
            // executa apenas 1 vez
            if (started) {
                return;
            }
            started = true;
            // Set together with started, so a concurrent setListener() waits until this run ends.
            busy = true;
            current = listener;
        }
        try {
            if (current != null) {
                current.run();
            }
        } finally {
            // Runs even if the listener throws, so waiters in setListener() are always released.
            synchronized (this) {
                busy = false;
                this.notifyAll();
            }
        }
    }
}
