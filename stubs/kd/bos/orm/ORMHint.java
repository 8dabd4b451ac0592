// Stand-in for the platform's ORM query hints: none are needed in-process
package kd.bos.orm;

public class ORMHint {
}
