// Stand-in for the platform's ORM optimisation switches: none are needed in-process
package kd.bos.orm.impl;

public class ORMOptimization {
}
