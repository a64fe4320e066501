package futures;

import com.google.common.util.concurrent.ListenableFuture;

/** Executa o cancelamento do futuro especificado. */
public final class CancelTask implements Runnable {

	/** Futuro a ser cancelado. */
	public final ListenableFuture future;

	/**
	 * Prepara o executor que desempenha o cancelamento.
	 *
	 * @param future
	 *         Futuro a ser cancelado.
	 */
	public CancelTask( final ListenableFuture future ) {
		this.future = future;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
		// Always requests interruption of a running task.
		this.future.cancel( true );
	}
}
