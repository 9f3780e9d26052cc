package com.dalvolin.common.accel;

/** 端口相关的定义 */
public class Ports {

    /** 端口区间，闭区间 [start, end] */
    public static class PortRange {

        public final int start;
        public final int end;

        public PortRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof PortRange)) {
                return false;
            }
            PortRange that = (PortRange) other;
            return this.start == that.start && this.end == that.end;
        }

        @Override
        public int hashCode() {
            return start * 31 + end;
        }

        @Override
        public String toString() {
            return start == end ? String.valueOf(start) : start + "-" + end;
        }
    }
}
