/*
 * States a task passes through: waiting, running, three endings.
 */
package com.dranonor.kissass.lanbyaa.mp3.coran;

public enum TaskState {
	PENDING, RUNNING, DONE, ERROR, CANCELLED
}
