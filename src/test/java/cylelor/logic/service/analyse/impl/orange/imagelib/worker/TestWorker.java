/*
 * Worker process for the client tests, built on ImagelibWorkerMain.serve with a handler that fails
 * in a fixed way for each of three operations.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib.worker;

/**
 * A worker main class for the tests of ImagelibClient: it crashes on SEGMENT_NAEVUS, throws on
 * BASIC_ANALYSIS, hangs on ABCD_SCORE and answers anything else with its process id as version.
 */
public final class TestWorker {

	private TestWorker() {
	}

	public static void main(String[] args) throws Exception {
		ImagelibWorkerMain.serve(args, request -> {
			switch (request.getOp()) {
				case SEGMENT_NAEVUS:
					// halt ends the process at once without running shutdown hooks, so the client
					// sees a crash; the return is never reached.
					Runtime.getRuntime().halt(3);
					return null;
				case BASIC_ANALYSIS:
					throw new IllegalArgumentException("bad input");
				case ABCD_SCORE:
					try {
						Thread.sleep(60_000);
					} catch (InterruptedException e) {
						// Restores the interrupt flag if the sleep is cut short.
						Thread.currentThread().interrupt();
					}
					return null;
				default:
					ImagelibResponse response = new ImagelibResponse();
					response.version = String.valueOf(ProcessHandle.current().pid());
					return response;
			}
		});
		System.exit(0);
	}

}
