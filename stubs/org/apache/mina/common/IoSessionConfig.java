// Stands in for the network library's IoSessionConfig (org.apache.mina.common.IoSessionConfig): the settings of a session.
package org.apache.mina.common;

public interface IoSessionConfig extends Cloneable
{
}
