/*
 * Tracks an id, a size and a last-used time in milliseconds, ordering nodes from oldest use to
 * newest.
 */
package com.pelvaro.client.data;

import java.io.Serializable;

class Node implements Comparable<Node>, Serializable
{
    public Node(String id, long size)
    {
        m_id = id;
        m_size = size;
        m_lastUsed = System.currentTimeMillis();
    }

    /**
     * Two nodes used in the same millisecond compare as equal.
     */
    @Override
    public int compareTo(Node another)
    {
        return m_lastUsed.compareTo(another.m_lastUsed);
    }

    public void updateLastUsedTime()
    {
        m_lastUsed = System.currentTimeMillis();
    }

    public String m_id;
    public long m_size;
    public Long m_lastUsed;
}
