package com.pelvaro.client.module.vd.thinwire.two;

import app.geometry.Point2;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

/**
 * A class to implement the ThinwireTW line graphics commands
 *
 */
public class LineGraphics
{
    // Path descriptors.
    private static final int PATH_TYPE_STRIPS    = 0;
    private static final int PATH_TYPE_SEGMENTS  = 1;
    private static final int PATH_TYPE_BEZIERS   = 2;
    private static final int PATH_TYPE_ELLIPSE   = 3;

    private static final int PATH_FLAG_DRAW       = 128;
    private static final int PATH_FLAG_CONTINUATION = 64;

    private static final int PATH_CONTROL_TYPE_MASK = 7;
    private static final int PATH_CONTROL_COLORCHANGE = 16;
    private static final int PATH_CONTROL_MIXCHANGE = 8;
    private static final int PATH_CONTROL_IMMEDIATE = 128;

    private static final int PATH_PIXEL_LENGTH_MASK = 63;



    private final Point2 bezierControl2 = new Point2();
    private final Point2 bezierEnd = new Point2();
    private final Point2 startPoint = new Point2();

    private final Point2 segmentPoint = startPoint;

    public LineGraphics()
    {
        bezierControl1 = segmentPoint;
        ellipsePoint = bezierControl1;
    }

    private final Point2 bezierControl1;
    private final Point2 ellipsePoint;


    /**
     * Draw a set of beziers.
     *
     * @param gc The GraphicsContext to draw into
     * @param estream  The stream containing the command
     * @throws IOException if low-level stream error
     */
    private void drawBeziers(GraphicsContext gc, final TwTwoReadStream estream)
        throws IOException
    {
        int beziers = estream.readUInt1() + 1;

        for (;beziers > 0; beziers--)
        {
            estream.readCoordinate(bezierControl1);
            estream.readCoordinate(bezierControl2);
            estream.readCoordinate(bezierEnd);

        }
    }

    /**
     * Draw a line using the bresenhan algorithm
     *
     * @param gc The GraphicsContext to draw into
     * @param p1 the coordinate of the end point
     */
    private void drawLargeSlopeBresenhamLine(GraphicsContext gc, Point2 p1)
    {
        int dx, d, incrD;

        int run = 0;

        int dir;
        if (p1.getX() < 0)
        {
            p1.setX(-p1.getX());
            dir = -1;
        }
        else
            dir = 1;

        int i, stop;

        dx = 2 * p1.getX();
        incrD = dx - (2 * p1.getY());  // diagonal increment
        d = dx - (p1.getY());          // decision variable
        stop = p1.getY();
        for (i = 0; i < stop; i++)   // for each point on the line
        {
            if (d <= 0)
            {
                run++;
                d += dx;
            }
            else
            {
                run++;
                gc.drawVLine(run);
                gc.moveLineStartBy(dir, 0);
                run = 0;
                d += incrD;
            }
        }

        if (run > 0)
            gc.drawVLine(run + 1);
    }

    /**
     * Draw a segment path
     *
     * @param gc The GraphicsContext to draw into
     * @param estream  The stream containing the command
     * @throws IOException if low-level stream error
     */
    private void drawSegments(GraphicsContext gc, final TwTwoReadStream estream)
        throws IOException
    {
        // Skip the control byte
        estream.readByte();
        drawSegmentsInternal(gc, estream);
    }

    /**
     * Draw a segment path
     *
     * @param gc The GraphicsContext to draw into
     * @param estream  The stream containing the command
     * @throws IOException if low-level stream error
     */
    private void drawSegmentsInternal(GraphicsContext gc,
        final TwTwoReadStream estream) throws IOException
    {
        int segments = estream.readUInt2() + 1;

        for (;segments > 0; segments--)
        {
            Point2 start = new Point2();
            Point2 end = new Point2();
            estream.readCoordinate(start);
            estream.readCoordinate(end);
            end.offset(-start.getX(), -start.getY());

            // Initialise a new line
            gc.moveLineStartTo(start);

            // Decide what to do
            if (end.getX() == 0) {
                gc.drawVLine(end.getY());
            }
            else if (end.getY() == 0) {
                gc.drawHLine(end.getX());
            }
            else if (end.getX() == end.getY()) {
                gc.drawDLine(end.getX(), end.getY());
            }
            else if (end.getX() == -end.getY()) {
                gc.drawDLine(end.getX(), end.getY());
            }
            else {
                drawBresenhamLine(gc, end);
            }
        }
    }

    /**
     * Draw a line using the bresenham algorithm
     *
     * @param gc The GraphicsContext to draw into
     * @param p1 the coordinate of the end point
     */
    private void drawSmallSlopeBresenhamLine(GraphicsContext gc, Point2 p1)
    {
        int dy, d, incrD;

        int run = 0;
        int dir;

        if (p1.getY() < 0) {
            dir = -1;
            p1.setY(-p1.getY());
        }
        else
            dir = 1;

        int i, stop;

        dy = 2 * p1.getY();
        incrD = dy - (2 * p1.getX());  // diagonal increment
        d = dy - (p1.getX());          // decision variable
        stop = p1.getX();
        for (i = 0; i < stop; i++)   // for each point on the line
        {
            if (d <= 0)
            {
                run++;
                d += dy;
            }
            else
            {
                run++;
                gc.drawHLine(run);
                gc.moveLineStartBy(0, dir);
                run = 0;
                d += incrD;
            }
        }

        if (run > 0)
            gc.drawHLine(run + 1);
    }

    /**
     * Draw a strip path
     *
     * @param gc The GraphicsContext to draw into
     * @param estream  The stream containing the command
     * @throws IOException if low-level stream error
     */
    private void drawStrips(GraphicsContext gc, final TwTwoReadStream estream)
        throws IOException
    {
        // Skip the control byte
        estream.readByte();
        drawStripsInternal(gc, estream);
    }


    /**
         * Change the line colour
         *
         * @param gc The GraphicsContext to draw into
         * @param estream  The stream containing the command
         */
        protected static void newLineColor(GraphicsContext gc, final TwTwoReadStream estream)
            throws IOException
        {
            switch(gc.getColorMode())
            {
            case 1 :
            case 2 :
            case 3 :
                gc.setLineColor(estream.readByte());
                break;
            case 4 :
                gc.setLineColor(estream.readRGB16());
                break;
            case 5 :
                gc.setLineColor(estream.readRGB());
                break;
            }
        }

    /**
     * Execute the command!
     *
     * @param gc The GraphicsContext to draw into
     * @param estream  The stream containing the command
     * @param toCache  The cache manager
     * @throws IOException if low-level stream error
     */
    public void cmdDrawPath(GraphicsContext gc, TwTwoReadStream estream, MemoryCache toCache)
        throws IOException
    {
        int pathColors = estream.readUInt1();
        if ((pathColors & PATH_CONTROL_COLORCHANGE ) != 0) {
            newLineColor(gc, estream);
        }

        if ((pathColors & PATH_CONTROL_MIXCHANGE ) != 0) {
            byte newRop = (byte) (estream.readByte() & 0x0f);
            gc.setLineRop(newRop);
        }

        estream.readCoordinate(startPoint);
        gc.moveLineStartTo(startPoint);

        if ((pathColors & PATH_CONTROL_IMMEDIATE ) == 0) {
            int command = estream.readUInt2();
            // Save the stream and read the data from the cache.
            final TwTwoReadStream cstream = toCache.openObjectStream(command);
            cstream.resetLastCoordinate(startPoint);
            switch(pathColors & PATH_CONTROL_TYPE_MASK)
            {
            case PATH_TYPE_STRIPS:
                drawStrips(gc, cstream);
                break;
            case PATH_TYPE_SEGMENTS:
                drawSegments(gc, cstream);
                break;
            default:
                // Command badly encoded
                break;
            }
        }
        else {
            switch(pathColors & PATH_CONTROL_TYPE_MASK)
            {
            case PATH_TYPE_STRIPS:
                drawStripsInternal(gc, estream);
                break;
            case PATH_TYPE_SEGMENTS:
                drawSegmentsInternal(gc, estream);
                break;
            default:
                // Command badly encoded

                break;
            }
        }
    }

    /**
     * Draw a line using the bresenham algorithm
     *
     * @param gc The GraphicsContext
     * @param p1 The coordinate of the line
     */
    public void drawBresenhamLine(GraphicsContext gc, Point2 p1)
    {
        Point2 saveStartPoint = new Point2(0, 0);
        if ((p1.getX()< 0 ? -p1.getX() : p1.getX()) >=
            (p1.getY()< 0 ? -p1.getY() : p1.getY()))
        {
            if (p1.getX()< 0)
            {
                // Move origin to correct location before we start
                saveStartPoint.setX(p1.getX());
                saveStartPoint.setY(p1.getY());
                gc.moveLineStartBy(p1.getX(),
                                            p1.getY());
                p1.setX(-p1.getX());
                p1.setY(-p1.getY());
            }
            drawSmallSlopeBresenhamLine(gc, p1);
            // Move final location as well
            gc.moveLineStartBy(saveStartPoint.getX(), saveStartPoint.getY());
        }
        else
        {
            if (p1.getY()< 0)
            {
                // Move origin to correct location before we start
                saveStartPoint.setX(p1.getX());
                saveStartPoint.setY(p1.getY());
                gc.moveLineStartBy(p1.getX(),
                                            p1.getY());
                p1.setX(-p1.getX());
                p1.setY(-p1.getY());
            }
            drawLargeSlopeBresenhamLine(gc, p1);
            gc.moveLineStartBy(saveStartPoint.getX(), saveStartPoint.getY());
        }
    }

    private static final int PATH_STRIP_DIR_MASK   = 15;
    /**
     * Draw a strip path
     *
     * @param gc The GraphicsContext to draw into
     * @param estream  The stream containing the command
     * @throws IOException if low-level stream error
     */
    protected void drawStripsInternal(GraphicsContext gc, final TwTwoReadStream estream)
        throws IOException
    {
        int strips = estream.readUInt1() + 1;
        int dir = 0;

        for (;strips > 0; strips--)
        {
            dir += estream.readUInt1();
            dir &= PATH_STRIP_DIR_MASK;

            int pitches = estream.readUInt1() + 1;
            for (;pitches > 0; pitches--)
            {
                int op = estream.readUInt1();
                int length = op & PATH_PIXEL_LENGTH_MASK;
                if (length == 0)
                    length = estream.readVarUInt();

                // Handle extensions (only for strips, not for segments!)
                if ((op & PATH_FLAG_CONTINUATION) != 0)
                {
                    switch (dir)
                    {
                    case 0 :
                    case 7 :
                    case 9 :
                    case 14:
                        gc.moveLineStartBy(0, -1);
                        break;
                    case 1 :
                    case 6 :
                    case 8 :
                    case 15:
                        gc.moveLineStartBy(0, 1);
                        break;
                    case 3 :
                    case 5 :
                    case 10:
                    case 12:
                        gc.moveLineStartBy(1, 0);
                        break;
                    case 2 :
                    case 4 :
                    case 11:
                    case 13:
                        gc.moveLineStartBy(-1, 0);
                        break;
                    }
                }

                /* Calculate distances */
                int x = 0, y = 0;
                switch (dir)
                {
                case 0  :
                case 15 :
                    y = 0;
                    x = length;
                    break;
                case 1  :
                case 2  :
                    y = -length;
                    x = length;
                    break;
                case 3  :
                case 4  :
                    y = -length;
                    x = 0;
                    break;
                case 5  :
                case 6  :
                    y = -length;
                    x = -length;
                    break;
                case 7  :
                case 8  :
                    y = 0;
                    x = -length;
                    break;
                case 9  :
                case 10 :
                    y = length;
                    x = -length;
                    break;
                case 11 :
                case 12 :
                    y = length;
                    x = 0;
                    break;
                case 13 :
                case 14 :
                    y = length;
                    x = length;
                    break;
                }

                // Now do it!
                if ((op & PATH_FLAG_DRAW) != 0)
                    if (y == 0)
                        gc.drawHLine(x);
                    else if (x == 0)
                        gc.drawVLine(y);
                    else
                        gc.drawDLine(x, y);
                else
                    gc.moveLineStartBy(x, y);


            } // pitches
        } // strips
    }

}
