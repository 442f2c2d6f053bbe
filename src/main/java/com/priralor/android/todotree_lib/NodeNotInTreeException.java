package com.priralor.android.todotree_lib;

/**
 * An exception thrown when performing an operation on a node that is not in the tree.
 */
public class NodeNotInTreeException extends RuntimeException
{
  /**
   * A fixed value keeps serialized instances compatible across builds.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   * 
   * @param id the id of the node involved with this exception
   */
  public NodeNotInTreeException(String id)
  {
    super("The tree does not contain the node specified: " + id);
  }
}
