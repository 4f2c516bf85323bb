/*
 * Lifecycle of a periodic sampler that reports each round to observers.
 */
package com.intel.dcm.vmpower.server.service;

public interface IMonitor {
	void addObserver(IObserver ob);

	int getSamplingInterval();

	void start();

	void stop();
}
