// Stand-in for the host platform's column types of an in-memory data set.
package kd.bos.algo;

public enum DataType {
    StringType, IntegerType, LongType, BigDecimalType, BooleanType, DateType, TimestampType
}
