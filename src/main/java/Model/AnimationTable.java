/*
 * Holds a static table of integer rows in 31 groups, each group having one to three rows. The
 * class keeps no per-instance state, so the data is read straight from the static field.
 */
package Model;

public class AnimationTable
{
    /**
     * Indexed as frames[group][row][value]. Rows hold four, six or eight values, so a reader must
     * check a row's length before reading past its fourth value. The field is public, static and
     * not final, so any code can replace or edit it, and every reader sees the change.
     */
    public static int frames[][][] = {
        {
            {
                0, 0, 11, 16
            }
        }, {
            {
                0, 0, 11, 15
            }
        }, {
            {
                0, 0, 16, 53, 16, 50
            }
        }, {
            {
                0, 0, 16, 26
            }
        }, {
            {
                0, 0, 16, 25
            }
        }, {
            {
                6, 10, 16, 21
            }, {
                0, 0, 16, 22
            }
        }, {
            {
                0, 0, 8, 19
            }
        }, {
            {
                0, 0, 16, 19, 16, 10
            }
        }, {
            {
                0, 0, 15, 18, 15, 12
            }
        }, {
            {
                8, 0, 15, 21
            }, {
                9, 3, 13, 23, 10, 23, 10, 16
            }, {
                10, 2, 17, 23, 20, 23, 20, 16
            }
        }, {
            {
                11, 8, 13, 16, 15, 16
            }
        }, {
            {
                10, -1, 17, 16
            }
        }, {
            {
                10, -1, 17, 13
            }
        }, {
            {
                13, -1, 13, 50
            }, {
                14, -1, 16, 52
            }
        }, {
            {
                13, -1, 13, 40
            }, {
                14, -1, 16, 42
            }
        }, {
            {
                13, -1, 13, 30
            }, {
                14, -1, 16, 32
            }
        }, {
            {
                13, -1, 13, 17
            }, {
                14, -1, 16, 19
            }
        }, {
            {
                0, -1, 4, 23
            }
        }, {
            {
                0, 3, 12, 23
            }
        }, {
            {
                0, -1, 17, 23
            }
        }, {
            {
                21, -1, 28, 23
            }
        }, {
            {
                23, -1, 23, -2
            }
        }, {
            {
                23, -1, 24, 33
            }
        }, {
            {
                24, -1, 33, 20
            }
        }, {
            {
                0, -1, 11, 44
            }
        }, {
            {
                0, -1, 15, 33
            }
        }, {
            {
                0, -1, 15, 24
            }
        }, {
            {
                34, -1, 15, 17
            }, {
                35, -1, 13, 15
            }, {
                36, -1, 17, 15
            }
        }, {
            {
                37, -1, 15, 17
            }, {
                38, -1, 13, 15
            }, {
                39, -1, 17, 15
            }
        }, {
            {
                40, -1, 15, 17
            }, {
                41, -1, 13, 15
            }, {
                42, -1, 17, 15
            }
        }, {
            {
                0, -1, 15, 17
            }
        }
    };

    /**
     * Does nothing, because all the data lives in the static field and is reachable without an
     * instance.
     */
    public AnimationTable()
    {
    }
}
