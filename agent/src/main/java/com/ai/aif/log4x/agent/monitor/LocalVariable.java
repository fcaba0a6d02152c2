/*
 * Declares an empty public class with no members.
 */
package com.ai.aif.log4x.agent.monitor;

public class LocalVariable {

}
