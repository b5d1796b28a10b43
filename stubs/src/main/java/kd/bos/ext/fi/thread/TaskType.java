/*
 * Stand-in for the upgrade host's API: the kinds of finance background task, one pool each.
 */
package kd.bos.ext.fi.thread;

public enum TaskType {
    GL_PARELLEL_COMPUTE
}
